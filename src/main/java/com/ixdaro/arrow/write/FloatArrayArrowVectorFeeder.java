/*
 * Writes each float array, an IVector of float components, as one list cell of an Arrow list
 * vector backed by a FLOAT4 data vector. The base class write checks the component type by
 * assertion, fills the reusable buffer, and wraps writeInUnderlyingVector between startNewValue
 * and endValue. The index it returns becomes position, so consecutive rows share one flat data
 * vector without gaps.
 */
package com.ixdaro.arrow.write;

import com.qfs.store.Types;
import com.qfs.vector.IVector;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Implementation of a {@link IArrowVectorFeeder} for an array of float values.
 *
 */
public class FloatArrayArrowVectorFeeder extends AArrayArrowVectorFeeder {

  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_FLOAT_ARRAY);

  private static final long serialVersionUID = 51004L;

  /**
   * The base constructor adds a data vector of this type, which is why the cast of getDataVector
   * in the constructor finds a Float4Vector.
   */
  private static final FieldType underlyingType = FieldType.nullable(org.apache.arrow.vector.types.Types.MinorType.FLOAT4.getType());

  private final Float4Vector underlyingDataVector;
  private float[] buffer;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public FloatArrayArrowVectorFeeder(RootAllocator allocator, String name) {
    super(ListVector.empty(name, allocator), underlyingType);
    this.underlyingDataVector = (Float4Vector) this.listVector.getDataVector();
  }

  @Override
  protected int getExpectedType() {
    return Types.TYPE_FLOAT;
  }

  @Override
  protected void initBufferSize(int size) {
    // The buffer is reallocated only for a larger row. A row of 6 after one of 8 reuses the 8-slot
    // buffer, and only the first 6 entries are copied out.
    if (buffer == null || size > buffer.length) {
      buffer = new float[size];
    }
  }

  @Override
  protected void transferToBuffer(IVector vector) {
    vector.copyTo(buffer);
  }

  @Override
  protected int writeInUnderlyingVector(int size) {
    // Writing starts at position and advances once per element. Position 10 with size 3 fills 10,
    // 11 and 12 and returns 13.
    int pos = position;
    for (int i = 0; i < size; i++) {
      this.underlyingDataVector.setSafe(pos, buffer[i]);
      pos++;
    }
    return pos;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

}
