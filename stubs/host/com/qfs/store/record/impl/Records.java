// Stand-in for the host framework: record helpers.
package com.qfs.store.record.impl;

import com.qfs.store.record.IRecord;
import com.qfs.store.record.IRecordReader;

/** Helpers on records. */
public final class Records {

  private Records() {}

  /** A record of the same format holding a copy of the reader's current values. */
  public static IRecord copy(final IRecordReader reader) {
    return new ArrayRecord(reader.getFormat(), reader.toTuple());
  }
}
