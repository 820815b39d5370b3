// Stand-in for the host framework: vector of floats backed by an array.
package com.qfs.vector.array.impl;

import com.qfs.store.Types;

/** Vector of floats kept in a float[]. */
public class ArrayFloatVector extends AArrayVector {

  private final float[] values;

  public ArrayFloatVector(final float[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_FLOAT;
  }

  @Override
  public Float read(final int index) {
    return values[index];
  }

  @Override
  public float readFloat(final int index) {
    return values[index];
  }
}
