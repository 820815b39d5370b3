// Stand-in for the host framework: base class of cursors.
package com.qfs.store.query.impl;

import com.qfs.store.query.ICursor;
import com.qfs.store.record.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Base cursor whose iterator moves the cursor and yields its current record. */
public abstract class ACursor implements ICursor {

  @Override
  public Iterator<IRecordReader> iterator() {
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return ACursor.this.hasNext();
      }

      @Override
      public IRecordReader next() {
        if (!ACursor.this.next()) {
          throw new NoSuchElementException();
        }
        return getRecord();
      }
    };
  }
}
