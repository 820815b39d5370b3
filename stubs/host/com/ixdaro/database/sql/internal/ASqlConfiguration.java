// Stand-in for the host framework: the configuration of an SQL database connection.
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The dialect, the added aggregation functions and the settings of a connection. */
public abstract class ASqlConfiguration {

  protected final ISqlDialect sqlDialect;

  private final Map<String, ISqlAggregationFunction> aggregationFunctions =
      new ConcurrentHashMap<>();

  protected ASqlConfiguration(ISqlDialect sqlDialect) {
    this.sqlDialect = sqlDialect;
  }

  /** Adds a function, replacing any with the same key. */
  public void addAggregationFunction(ISqlAggregationFunction aggregationFunction) {
    aggregationFunctions.put(aggregationFunction.getKey(), aggregationFunction);
  }

  /** The added functions by key (a live view). */
  protected Map<String, ISqlAggregationFunction> getAggregationFunctionMap() {
    return aggregationFunctions;
  }

  public abstract ISqlFlavor getSqlFlavor();

  public abstract IDirectQueryBaseSettings getSettings();
}
