// Stand-in for the host framework: reads a cursor of plain values as dictionarized values.
package com.ixdaro.database.commons.internal.query;

import com.qfs.dic.IWritableDictionary;
import com.qfs.store.query.ICursor;
import com.qfs.store.query.impl.ACursor;
import com.qfs.store.record.IRecord;
import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.IRecordReader;
import com.qfs.store.record.IWritableRecordBlock;
import com.qfs.store.record.impl.IDictionaryProvider;

/**
 * A cursor over a plain cursor whose records read each field that has a dictionary as the
 * position of its value in that dictionary (the value is added when new).
 */
public class PlainToDictionarizedCursorAdapter extends ACursor {

  private final ICursor plain;
  private final IDictionaryProvider dictionaryProvider;

  public PlainToDictionarizedCursorAdapter(
      final ICursor plain, final IDictionaryProvider dictionaryProvider) {
    this.plain = plain;
    this.dictionaryProvider = dictionaryProvider;
  }

  @Override
  public boolean hasNext() {
    return this.plain.hasNext();
  }

  @Override
  public boolean next() {
    return this.plain.next();
  }

  @Override
  public void rewind() {
    this.plain.rewind();
  }

  @Override
  public int getCurrentRow() {
    return this.plain.getCurrentRow();
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.plain.getRecordFormat();
  }

  @Override
  public IRecordReader getRecord() {
    return new DictionarizedRecord(this.plain.getRecord());
  }

  @Override
  public int transfer(
      final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer,
      final int maxRows) {
    throw new UnsupportedOperationException("Cannot transfer a dictionarized cursor");
  }

  @Override
  public void close() {
    this.plain.close();
  }

  /** A plain record read through the dictionaries. */
  private final class DictionarizedRecord implements IRecordReader {

    private final IRecordReader plainRecord;

    DictionarizedRecord(final IRecordReader plainRecord) {
      this.plainRecord = plainRecord;
    }

    @Override
    public IRecordFormat getFormat() {
      return this.plainRecord.getFormat();
    }

    @Override
    public boolean isNull(final int fieldIndex) {
      return read(fieldIndex) == null;
    }

    @Override
    public Object read(final int fieldIndex) {
      final IWritableDictionary<Object> dictionary = dictionaryProvider.getDictionary(fieldIndex);
      final Object value = this.plainRecord.read(fieldIndex);
      return dictionary == null ? value : dictionary.map(value);
    }

    @Override
    public IRecord clone() {
      return getFormat().newRecord(toTuple());
    }
  }
}
