// Stand-in for the host framework: a record whose values are kept in an array.
package com.qfs.store.record.impl;

import com.qfs.store.record.IRecord;
import com.qfs.store.record.IRecordFormat;

import java.util.Arrays;

/** A record of a format whose values are kept in an Object[]. */
public class ArrayRecord implements IRecord {

  private final IRecordFormat format;
  private final Object[] values;

  public ArrayRecord(final IRecordFormat format, final Object[] values) {
    this.format = format;
    this.values = values;
  }

  @Override
  public IRecordFormat getFormat() {
    return format;
  }

  @Override
  public boolean isNull(final int fieldIndex) {
    return values[fieldIndex] == null;
  }

  @Override
  public Object read(final int fieldIndex) {
    return values[fieldIndex];
  }

  @Override
  public void write(final int fieldIndex, final Object value) {
    values[fieldIndex] = value;
  }

  @Override
  public IRecord clone() {
    return new ArrayRecord(format, values.clone());
  }

  @Override
  public Object[] toTuple() {
    return values.clone();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ArrayRecord && Arrays.equals(values, ((ArrayRecord) o).values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
