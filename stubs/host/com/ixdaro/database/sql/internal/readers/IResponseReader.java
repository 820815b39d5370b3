// Stand-in for the host framework: a reader of one field of a query response.
package com.ixdaro.database.sql.internal.readers;

import com.qfs.chunk.IArrayReader;

/** Reads the values of one result field, row by row. */
public interface IResponseReader extends IArrayReader {}
