// Stand-in for the host framework: a record block that records can be appended to.
package com.qfs.store.record;

/** A record block that records can be appended to. */
public interface IWritableRecordBlock<T extends IRecordReader> extends IRecordBlock<T> {}
