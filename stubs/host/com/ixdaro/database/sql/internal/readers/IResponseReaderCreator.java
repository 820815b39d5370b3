// Stand-in for the host framework: builds a custom reader over a field's result columns.
package com.ixdaro.database.sql.internal.readers;

/**
 * Builds the reader of a field from its result columns.
 *
 * @param <T> what the result columns are given as (for Arrow results, a list of vectors)
 */
@FunctionalInterface
public interface IResponseReaderCreator<T> {

  IResponseReader apply(T columns);
}
