// Stand-in for the host framework: vector of doubles backed by an array.
package com.qfs.vector.array.impl;

import com.qfs.store.Types;

/** Vector of doubles kept in a double[]. */
public class ArrayDoubleVector extends AArrayVector {

  private final double[] values;

  public ArrayDoubleVector(final double[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_DOUBLE;
  }

  @Override
  public Double read(final int index) {
    return values[index];
  }

  @Override
  public double readDouble(final int index) {
    return values[index];
  }
}
