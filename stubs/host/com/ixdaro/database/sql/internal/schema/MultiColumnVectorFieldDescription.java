// Stand-in for the host framework: a vector field emulated from several columns.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import java.util.List;
import lombok.Builder;
import lombok.Value;

/** A vector field whose element i is read from the i-th external column. */
@Value
@Builder
public class MultiColumnVectorFieldDescription implements ISqlFieldDescription {
  String tableName;
  String name;
  List<IExternalColumn> externalColumns;
  IFieldType type;

  /** Read by the default multi-column reader. */
  @Override
  public IResponseReaderCreator<?> getCustomReaderCreator() {
    return null;
  }
}
