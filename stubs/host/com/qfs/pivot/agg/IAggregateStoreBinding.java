// Stand-in for the host framework: binding of a source row block to every column of a store.
package com.qfs.pivot.agg;

/** Copies or aggregates a whole source row into a row of an {@link IAggregateStore}. */
public interface IAggregateStoreBinding {

  void copy(int from, int to);

  void aggregate(int from, int to);
}
