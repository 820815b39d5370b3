// Stand-in for the host framework: a column of the result of a query.
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.type.IFieldType;
import lombok.Value;

/** A result column: its (sanitized) alias and the type its values are read as. */
@Value
public class SqlResultColumn {
  SanitizedColumnIdentifier reference;
  IFieldType type;

  @Override
  public String toString() {
    return reference.toString();
  }
}
