// Stand-in for the host framework: receiver of the values of a record.
package com.qfs.store.record;

/** Receives field values by field index. */
public interface IRecordAcceptor {

  void write(int fieldIndex, Object value);
}
