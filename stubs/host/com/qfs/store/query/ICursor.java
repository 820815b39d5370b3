// Stand-in for the host framework: a cursor over query results.
package com.qfs.store.query;

import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.IRecordReader;
import com.qfs.store.record.IWritableRecordBlock;

/**
 * A forward cursor over records: {@link #next()} moves to the next record, {@link #getRecord()}
 * reads the current one. Iterating it walks the remaining records; closing it frees its data.
 */
public interface ICursor extends Iterable<IRecordReader>, AutoCloseable {

  boolean hasNext();

  /** Moves to the next record; false when there is none. */
  boolean next();

  /** Goes back before the first record. */
  void rewind();

  int getCurrentRow();

  IRecordFormat getRecordFormat();

  IRecordReader getRecord();

  /** Copies up to maxRows records into the buffers; returns how many were copied. */
  int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows);

  @Override
  void close();
}
