/*
 * Writes nullable double values into an Arrow Float8Vector at caller-chosen indices. getVector
 * exposes the vector, and reset clears it so rows can be written again.
 */
package com.ixdaro.arrow.write;

import com.qfs.store.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;

/**
 * Implementation of a {@link IArrowVectorFeeder} for double values.
 *
 */
public class DoubleArrowVectorFeeder implements IArrowVectorFeeder {

  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_DOUBLE);

  private static final long serialVersionUID = 51004L;

  private final Float8Vector vector;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public DoubleArrowVectorFeeder(RootAllocator allocator, String name) {
    this.vector = new Float8Vector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(int index, Object o) {
    // A null marks the slot null. Otherwise the object must be a Double, because the cast unboxes
    // and a different box type such as Integer throws ClassCastException; setSafe grows the vector
    // when the index is past its capacity.
    if (o == null) {
      this.vector.setNull(index);
    } else {
      this.vector.setSafe(index, (double) o);
    }
  }

  @Override
  public void reset() {
    this.vector.reset();
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

}
