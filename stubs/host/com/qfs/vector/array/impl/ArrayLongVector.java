// Stand-in for the host framework: vector of longs backed by an array.
package com.qfs.vector.array.impl;

import com.qfs.store.Types;

/** Vector of longs kept in a long[]. */
public class ArrayLongVector extends AArrayVector {

  private final long[] values;

  public ArrayLongVector(final long[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_LONG;
  }

  @Override
  public Long read(final int index) {
    return values[index];
  }

  @Override
  public long readLong(final int index) {
    return values[index];
  }
}
