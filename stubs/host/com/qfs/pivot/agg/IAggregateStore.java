// Stand-in for the host framework: column store of aggregated values, one row per point.
package com.qfs.pivot.agg;

import com.qfs.agg.IAggregationBinding;
import com.qfs.chunk.IArrayReader;

/** Columns of aggregated values; each column merges values by its aggregation's rule. */
public interface IAggregateStore {

  int getColumnCount();

  /** Makes room for at least {@code capacity} rows. */
  void ensureCapacity(int capacity);

  /** @return the value of {@code column} at {@code row} (null when none was written) */
  Object read(int row, int column);

  /** Binds {@code source} (rows of partial results) to {@code column}. */
  IAggregationBinding bindAggregates(IArrayReader source, int column);
}
