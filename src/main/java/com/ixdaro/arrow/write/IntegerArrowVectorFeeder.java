/*
 * Writes nullable int values into an Arrow IntVector at caller-chosen indices. getVector exposes
 * the vector, and reset clears it so rows can be written again.
 */
package com.ixdaro.arrow.write;

import com.qfs.store.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.IntVector;

/**
 * Implementation of a {@link IArrowVectorFeeder} for integer values.
 *
 */
public class IntegerArrowVectorFeeder implements IArrowVectorFeeder {

  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_INT);

  private static final long serialVersionUID = 51004L;

  private final IntVector vector;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public IntegerArrowVectorFeeder(RootAllocator allocator, String name) {
    this.vector = new IntVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(int index, Object o) {
    // A null marks the slot null. Otherwise the object must be an Integer, since casting Object to
    // int unboxes and a Long or Short throws ClassCastException; setSafe grows the vector for
    // indices beyond capacity.
    if (o == null) {
      this.vector.setNull(index);
    } else {
      this.vector.setSafe(index, (int) o);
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
