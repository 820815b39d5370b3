// Stand-in for the host framework: a block of records read by row and column.
package com.qfs.store.record;

/** Records of one format, read by row and column, iterable row by row. */
public interface IRecordBlock<T extends IRecordReader> extends Iterable<T> {

  int size();

  IRecordFormat getRecordFormat();

  boolean isNull(int row, int column);

  Object read(int row, int column);

  boolean readBoolean(int row, int column);

  int readInt(int row, int column);

  long readLong(int row, int column);

  double readDouble(int row, int column);

  float readFloat(int row, int column);

  boolean isImmutable();

  void markImmutable();
}
