// Stand-in for the host framework: binding of one source column to one aggregate column.
package com.qfs.agg;

/** Moves the value of a source row into a destination row of an aggregate column. */
public interface IAggregationBinding {

  /** Writes the source value at {@code to}, replacing what is there. */
  void copy(int from, int to);

  /** Merges the source value into the value at {@code to} by the column's aggregation rule. */
  void aggregate(int from, int to);
}
