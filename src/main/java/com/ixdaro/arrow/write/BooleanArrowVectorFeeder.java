/*
 * Writes nullable Boolean values into an Arrow BitVector at caller-chosen indices. getVector
 * exposes the vector, and reset clears it so rows can be written again from the start.
 */
package com.ixdaro.arrow.write;

import com.qfs.store.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;

/**
 * Implementation of a {@link IArrowVectorFeeder} for boolean values.
 *
 */
public class BooleanArrowVectorFeeder implements IArrowVectorFeeder {

  /**
   * The key is the boolean type code's string from Types.getTypeString. getType reports it,
   * matching how ArrowVectorsUtil.createVector looks feeders up by type string.
   */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_BOOLEAN);

  private static final long serialVersionUID = 51004L;

  private final BitVector vector;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public BooleanArrowVectorFeeder(RootAllocator allocator, String name) {
    this.vector = new BitVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(int index, Object o) {
    // A null leaves the slot marked null. Any non-null value must be a Boolean or the cast throws
    // ClassCastException; true sets the bit to one and false stores 0, both through growing
    // setSafe calls.
    if (o == null) {
      this.vector.setNull(index);
    } else if ((Boolean) o) {
      this.vector.setSafeToOne(index);
    } else {
      this.vector.setSafe(index, 0);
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
