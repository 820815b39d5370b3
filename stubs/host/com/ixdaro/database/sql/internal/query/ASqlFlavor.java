// Stand-in for the host framework: base flavor holding the aggregation functions.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlBasicAggregationFunction;
import java.util.HashMap;
import java.util.Map;

/** Holds the standard aggregation functions plus the given ones (which win on a key clash). */
public abstract class ASqlFlavor implements ISqlFlavor {

  private final Map<String, ISqlAggregationFunction> aggregationFunctions = new HashMap<>();

  protected ASqlFlavor(final Map<String, ISqlAggregationFunction> aggregationFunctionMap) {
    SqlBasicAggregationFunction.STANDARD.forEach(f -> aggregationFunctions.put(f.getKey(), f));
    aggregationFunctions.putAll(aggregationFunctionMap);
  }

  @Override
  public ISqlAggregationFunction getAggregationFunction(final String key) {
    final ISqlAggregationFunction function = aggregationFunctions.get(key);
    if (function == null) {
      throw new IllegalArgumentException(
          "Unknown aggregation function " + key + "; known: " + aggregationFunctions.keySet());
    }
    return function;
  }
}
