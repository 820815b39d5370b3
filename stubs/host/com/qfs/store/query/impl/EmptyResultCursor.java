// Stand-in for the host framework: a cursor without records.
package com.qfs.store.query.impl;

import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.IRecordReader;
import com.qfs.store.record.IWritableRecordBlock;

/** A cursor with a record format and no record. */
public class EmptyResultCursor extends ACursor {

  private final IRecordFormat recordFormat;

  public EmptyResultCursor(final IRecordFormat recordFormat) {
    this.recordFormat = recordFormat;
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public boolean next() {
    return false;
  }

  @Override
  public void rewind() {
    // Nothing to rewind
  }

  @Override
  public int getCurrentRow() {
    throw new IllegalStateException("The cursor has no record");
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return recordFormat;
  }

  @Override
  public IRecordReader getRecord() {
    throw new IllegalStateException("The cursor has no record");
  }

  @Override
  public int transfer(
      final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer,
      final int maxRows) {
    return 0;
  }

  @Override
  public void close() {
    // Nothing to free
  }
}
