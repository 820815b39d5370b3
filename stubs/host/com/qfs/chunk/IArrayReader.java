// Stand-in for the host framework: random access reader over one column of values.
package com.qfs.chunk;

import com.qfs.vector.IVector;

/** Reads the values of a column by position. Typed reads default to casting {@link #read}. */
public interface IArrayReader {

  boolean isNull(int position);

  Object read(int position);

  default boolean readBoolean(int position) {
    return (Boolean) read(position);
  }

  default int readInt(int position) {
    return ((Number) read(position)).intValue();
  }

  default long readLong(int position) {
    return ((Number) read(position)).longValue();
  }

  default double readDouble(int position) {
    return ((Number) read(position)).doubleValue();
  }

  default float readFloat(int position) {
    return ((Number) read(position)).floatValue();
  }

  default IVector readVector(int position) {
    return (IVector) read(position);
  }
}
