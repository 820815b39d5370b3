// Stand-in for the host framework: read access to one record.
package com.qfs.store.record;

import com.qfs.vector.IVector;

import java.util.Arrays;
import java.util.List;

/** Reads the fields of one record by index. Typed reads default to casting {@link #read}. */
public interface IRecordReader {

  IRecordFormat getFormat();

  boolean isNull(int fieldIndex);

  Object read(int fieldIndex);

  default Object read(String fieldName) {
    return read(getFormat().getFieldIndex(fieldName));
  }

  default boolean readBoolean(int fieldIndex) {
    return (Boolean) read(fieldIndex);
  }

  default int readInt(int fieldIndex) {
    return ((Number) read(fieldIndex)).intValue();
  }

  default long readLong(int fieldIndex) {
    return ((Number) read(fieldIndex)).longValue();
  }

  default double readDouble(int fieldIndex) {
    return ((Number) read(fieldIndex)).doubleValue();
  }

  default float readFloat(int fieldIndex) {
    return ((Number) read(fieldIndex)).floatValue();
  }

  default IVector readVector(int fieldIndex) {
    return (IVector) read(fieldIndex);
  }

  default int readHashCode(int fieldIndex) {
    final Object value = read(fieldIndex);
    return value == null ? 0 : value.hashCode();
  }

  /** Writes every field value into the acceptor. */
  default void transfer(IRecordAcceptor acceptor) {
    for (int i = 0; i < getFormat().getFieldCount(); i++) {
      acceptor.write(i, read(i));
    }
  }

  /** A copy of this record that does not depend on where it was read from. */
  IRecord clone();

  /** All the field values, in field order. */
  default Object[] toTuple() {
    final Object[] values = new Object[getFormat().getFieldCount()];
    for (int i = 0; i < values.length; i++) {
      values[i] = read(i);
    }
    return values;
  }

  default List<Object> toList() {
    return Arrays.asList(toTuple());
  }
}
