// Stand-in for the host framework: a table of an SQL database schema.
package com.ixdaro.database.sql.internal.schema;

import java.util.List;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * A table: its fields, the external table they are read from, the key fields (for get-by-key)
 * and the clustering fields (a query on them is split into one sub-query per value tuple).
 */
@Value
@Builder(toBuilder = true)
public class SqlDataTable {
  String name;
  @Singular List<ISqlFieldDescription> fields;
  NamedExternalTable externalTable;
  @Singular List<String> keyFields;
  @Singular List<String> clusteringFields;

  /** The field of that name, or an {@link IllegalArgumentException}. */
  public ISqlFieldDescription getField(String fieldName) {
    return fields.stream()
        .filter(f -> f.getName().equals(fieldName))
        .findFirst()
        .orElseThrow(
            () -> new IllegalArgumentException("No field " + fieldName + " in table " + name));
  }
}
