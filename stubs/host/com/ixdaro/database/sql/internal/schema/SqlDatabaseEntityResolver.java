// Stand-in for the host framework: resolves the tables and fields that queries name.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;

/** Resolves names against a schema; the dictionaries are those of the data version. */
public class SqlDatabaseEntityResolver {

  private final SqlDataSchema schema;
  private final IDomainDictionaryProvider dictionaryProvider;

  public SqlDatabaseEntityResolver(
      SqlDataSchema schema, IDomainDictionaryProvider dictionaryProvider) {
    this.schema = schema;
    this.dictionaryProvider = dictionaryProvider;
  }

  public IDomainDictionaryProvider getDictionaryProvider() {
    return dictionaryProvider;
  }

  /** @throws IllegalArgumentException for an unknown table */
  public SqlDataTable getTable(String tableName) {
    return schema.getTable(tableName);
  }

  /** @throws IllegalArgumentException for an unknown table or field */
  public ISqlFieldDescription getField(String tableName, String fieldName) {
    return getTable(tableName).getField(fieldName);
  }

  /**
   * The field at the path from the base table.
   *
   * @throws IllegalArgumentException for a path through references (tables here have none)
   */
  public ISqlFieldDescription getField(String baseTableName, FieldPath path) {
    if (!path.getReferencePath().isEmpty()) {
      throw new IllegalArgumentException(
          "Table " + baseTableName + " has no reference " + path.getReferencePath());
    }
    return getField(baseTableName, path.getFieldName());
  }
}
