// Stand-in for the host framework: a field read from a single column.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import java.util.List;
import lombok.Builder;
import lombok.Value;

/** A field read from one external column. */
@Value
@Builder(toBuilder = true)
public class SingleColumnFieldDescription implements ISqlFieldDescription {
  String tableName;
  String name;
  IExternalColumn externalColumn;
  IFieldType type;
  /** Null for the default reader. */
  IResponseReaderCreator<?> customReaderCreator;

  @Override
  public List<IExternalColumn> getExternalColumns() {
    return List.of(externalColumn);
  }
}
