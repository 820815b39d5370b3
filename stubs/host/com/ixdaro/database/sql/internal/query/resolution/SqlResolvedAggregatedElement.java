// Stand-in for the host framework: an aggregation resolved against the schema.
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.AggregateQuery.AggregatedElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.type.IFieldType;
import java.util.List;
import lombok.Value;

/**
 * An aggregation: the query's element, its SQL function, the base-table columns it aggregates, the
 * type of the aggregate and the result columns it comes back as.
 */
@Value
public class SqlResolvedAggregatedElement {
  AggregatedElement aggregatedElement;
  ISqlAggregationFunction sqlAggregation;
  List<SqlColumn> sqlColumns;
  IFieldType type;
  List<SqlResultColumn> resultColumns;
}
