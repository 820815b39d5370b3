// Stand-in for the host framework: a dialect with its aggregation functions.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;

/** A SQL dialect and the aggregation functions it can compute. */
public interface ISqlFlavor {

  ISqlDialect sqlDialect();

  /**
   * @throws IllegalArgumentException when no function has that key
   */
  ISqlAggregationFunction getAggregationFunction(String key);
}
