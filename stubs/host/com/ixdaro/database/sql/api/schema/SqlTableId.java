// Stand-in for the host framework: the id of a table of an SQL database.
package com.ixdaro.database.sql.api.schema;

import lombok.Value;

/** Catalog (BigQuery project), schema (dataset) and table name. */
@Value
public class SqlTableId {
  String catalog;
  String schema;
  String tableName;
}
