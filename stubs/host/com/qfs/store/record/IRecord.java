// Stand-in for the host framework: a record that holds its own values.
package com.qfs.store.record;

/** A record holding its values, which can be written. */
public interface IRecord extends IRecordReader, IRecordAcceptor {}
