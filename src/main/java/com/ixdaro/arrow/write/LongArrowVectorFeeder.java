package com.ixdaro.arrow.write;

import com.qfs.store.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;

/**
 * {@link IArrowVectorFeeder} for long vectors.
 */
public class LongArrowVectorFeeder implements IArrowVectorFeeder {

  /** Key of this plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_LONG);
  /**
   * The same serialVersionUID value is used by every feeder shown.
   */
  private static final long serialVersionUID = 51004L;
  /** Underlying vector. */
  private final BigIntVector vector;

  /**
   * Creates an instance of this plugin.
   *
   * @param allocator Allocator from which to create the underlying vectors.
   * @param name      Name of the created vector.
   */
  public LongArrowVectorFeeder(final RootAllocator allocator, final String name) {
    this.vector = new BigIntVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return vector;
  }

  @Override
  public void write(int index, final Object o) {
    if (o == null) {
      this.vector.setNull(index);
    } else {
      // The cast accepts only a Long. An Integer or any other box throws ClassCastException.
      // setSafe grows the buffers when index is past capacity.
      this.vector.setSafe(index, (long) o);
    }
  }

  @Override
  public void reset() {
    // Clears values and validity so the feeder can be reused for the next batch.
    this.vector.reset();
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
