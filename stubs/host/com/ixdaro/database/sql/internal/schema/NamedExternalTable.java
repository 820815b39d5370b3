// Stand-in for the host framework: a table of the external database, named in SQL.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import lombok.Value;

/** An external table and its full name as the dialect writes it. */
@Value
public class NamedExternalTable {
  String catalogName;
  String schemaName;
  String tableName;
  /** The quoted full name, e.g. {@code `project`.`dataset`.`table`}. */
  String sqlName;

  public static NamedExternalTable of(SqlTableId id, ISqlDialect dialect) {
    return new NamedExternalTable(
        id.getCatalog(),
        id.getSchema(),
        id.getTableName(),
        dialect.quoteIdentifier(id.getCatalog())
            + "."
            + dialect.quoteIdentifier(id.getSchema())
            + "."
            + dialect.quoteIdentifier(id.getTableName()));
  }

  @Override
  public String toString() {
    return sqlName;
  }
}
