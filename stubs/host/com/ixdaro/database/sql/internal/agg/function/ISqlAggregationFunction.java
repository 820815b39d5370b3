// Stand-in for the host framework: an aggregation function computed in SQL.
package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.type.IFieldType;
import com.qfs.chunk.IArrayReader;
import java.util.List;

/** An aggregation function: its key, its SQL and the type of its result. */
public interface ISqlAggregationFunction {

  /** The key an aggregation names the function by. */
  String getKey();

  /**
   * The SQL of the aggregate.
   *
   * @param columnCount the number of aggregated columns; placeholder i stands for column i
   */
  List<ISqlPart> toSql(ISqlDialect dialect, int columnCount);

  /** The type of the aggregate given the types of the aggregated fields. */
  IFieldType getResultType(List<IFieldType> fieldTypes);

  /** The reader of the aggregate from the readers of its result columns (one by default). */
  default IArrayReader transformResultingColumn(final List<IArrayReader> resultColumns) {
    return resultColumns.get(0);
  }
}
