package com.ixdaro.arrow.write;

import com.qfs.store.Types;
import com.qfs.vector.IVector;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * {@link IArrowVectorFeeder} for long[] vectors.
 */
public class LongArrayArrowVectorFeeder extends AArrayArrowVectorFeeder {

  /** Key of this plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_LONG_ARRAY);
  private static final long serialVersionUID = 51004L;
  /**
   * Element type of the list, handed to the parent constructor. The cast below only holds while
   * this stays BIGINT.
   */
  private static final FieldType underlyingType =
      FieldType.nullable(org.apache.arrow.vector.types.Types.MinorType.BIGINT.getType());
  /** Underlying vector containing data. */
  private final BigIntVector underlyingDataVector;
  /** Temporary array to write data to the underlying vector. */
  private long[] buffer;

  /**
   * Creates an instance of this plugin.
   *
   * @param allocator Allocator from which to create the underlying vectors.
   * @param name      Name of the created vector.
   */
  public LongArrayArrowVectorFeeder(final RootAllocator allocator, final String name) {
    super(ListVector.empty(name, allocator), underlyingType);
    this.underlyingDataVector = (BigIntVector) listVector.getDataVector();
  }

  @Override
  protected int getExpectedType() {
    return Types.TYPE_LONG;
  }

  @Override
  protected void initBufferSize(final int size) {
    // Reuse the buffer everytime it is possible
    if (buffer == null || size > buffer.length) {
      // The buffer only ever grows, so it can be longer than size. Only its first size entries
      // belong to the current vector.
      buffer = new long[size];
    }
  }

  @Override
  protected void transferToBuffer(IVector vector) {
    // Needs initBufferSize to have run first for this vector's size, or the buffer may be null or
    // too short.
    vector.copyTo(buffer);
  }

  @Override
  protected int writeInUnderlyingVector(final int size) {
    int pos = this.position;
    // Values go into the flat data vector starting at position, and the next free position is
    // returned. With position 10 and size 3, indices 10 to 12 are written and 13 is returned.
    for (int i = 0; i < size; i++, pos++) {
      this.underlyingDataVector.setSafe(pos, buffer[i]);
    }
    return pos;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
