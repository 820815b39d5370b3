// Stand-in for the host framework: the schema of an SQL database.
package com.ixdaro.database.sql.internal.schema;

import java.util.List;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/** The tables of a database. */
@Value
@Builder(toBuilder = true)
public class SqlDataSchema {
  @Singular List<SqlDataTable> tables;

  /** The table of that name, or an {@link IllegalArgumentException}. */
  public SqlDataTable getTable(String tableName) {
    return tables.stream()
        .filter(t -> t.getName().equals(tableName))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No table " + tableName));
  }
}
