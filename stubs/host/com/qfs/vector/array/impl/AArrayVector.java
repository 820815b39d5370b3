// Stand-in for the host framework: base of the vectors backed by a Java array.
package com.qfs.vector.array.impl;

import com.qfs.vector.IVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Vectors backed by an array; equal when their component types and values are equal. */
public abstract class AArrayVector implements IVector {

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IVector)) {
      return false;
    }
    final IVector other = (IVector) o;
    if (other.getComponentType() != getComponentType() || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      if (!Objects.equals(read(i), other.read(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = getComponentType();
    for (int i = 0; i < size(); i++) {
      hash = 31 * hash + Objects.hashCode(read(i));
    }
    return hash;
  }

  @Override
  public String toString() {
    final List<Object> values = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      values.add(read(i));
    }
    return values.toString();
  }
}
