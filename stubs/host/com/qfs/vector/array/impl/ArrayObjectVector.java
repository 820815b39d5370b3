// Stand-in for the host framework: vector of objects backed by an array.
package com.qfs.vector.array.impl;

import com.qfs.store.Types;

/** Vector of objects kept in an Object[] (a String[] gives a vector of strings). */
public class ArrayObjectVector extends AArrayVector {

  private final Object[] values;

  public ArrayObjectVector(final Object[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public int getComponentType() {
    return values instanceof String[] ? Types.TYPE_STRING : Types.TYPE_OBJECT;
  }

  @Override
  public Object read(final int index) {
    return values[index];
  }
}
