// Stand-in for the host framework: a vector value (an array of one component type).
package com.qfs.vector;

/** A fixed-size vector of values of one component type. */
public interface IVector {

  int size();

  /** The {@link com.qfs.store.Types} code of one element. */
  int getComponentType();

  Object read(int index);

  default int readInt(int index) {
    return ((Number) read(index)).intValue();
  }

  default long readLong(int index) {
    return ((Number) read(index)).longValue();
  }

  default float readFloat(int index) {
    return ((Number) read(index)).floatValue();
  }

  default double readDouble(int index) {
    return ((Number) read(index)).doubleValue();
  }

  /** Copies the {@link #size()} values into the start of {@code dest}. */
  default void copyTo(int[] dest) {
    for (int i = 0; i < size(); i++) {
      dest[i] = readInt(i);
    }
  }

  default void copyTo(long[] dest) {
    for (int i = 0; i < size(); i++) {
      dest[i] = readLong(i);
    }
  }

  default void copyTo(float[] dest) {
    for (int i = 0; i < size(); i++) {
      dest[i] = readFloat(i);
    }
  }

  default void copyTo(double[] dest) {
    for (int i = 0; i < size(); i++) {
      dest[i] = readDouble(i);
    }
  }
}
