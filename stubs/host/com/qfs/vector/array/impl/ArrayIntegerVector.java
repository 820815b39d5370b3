// Stand-in for the host framework: vector of ints backed by an array.
package com.qfs.vector.array.impl;

import com.qfs.store.Types;

/** Vector of ints kept in a int[]. */
public class ArrayIntegerVector extends AArrayVector {

  private final int[] values;

  public ArrayIntegerVector(final int[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_INT;
  }

  @Override
  public Integer read(final int index) {
    return values[index];
  }

  @Override
  public int readInt(final int index) {
    return values[index];
  }
}
