// Stand-in for the host framework: SQL for tables holding the result of aggregate queries.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import java.util.Map;

/** Writes the statements that create and fill a table with an aggregate query's result. */
public interface IAggregateTableSqlGenerator {

  /** {@code CREATE TABLE} with one column per group-by field and aggregation of the query. */
  String generateCreateTableSql(SqlTableId table, AggregateQuery query);

  /** {@code INSERT INTO table ... SELECT} running the query, its parameters inlined. */
  String generateInsertSql(SqlTableId table, AggregateQuery query, Map<String, Object> operands);
}
