// Stand-in for the host framework: a column of the external table that a query reads.
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.type.IFieldType;
import lombok.Value;

/** A column of the base table and the type its values are read as. */
@Value
public class SqlColumn {
  String name;
  IFieldType type;

  @Override
  public String toString() {
    return name;
  }
}
