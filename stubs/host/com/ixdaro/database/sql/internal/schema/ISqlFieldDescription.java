// Stand-in for the host framework: a field of an SQL table, read from one or more columns.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/** A field of a {@link SqlDataTable}. */
public interface ISqlFieldDescription {

  String getName();

  String getTableName();

  IFieldType getType();

  /** The external columns the field reads, in order: one, or several for an emulated vector. */
  List<IExternalColumn> getExternalColumns();

  /** Builds the reader of the field's result columns, or null for the default reader. */
  @Nullable
  IResponseReaderCreator<?> getCustomReaderCreator();

  /** The names of {@link #getExternalColumns()}. */
  default List<String> getSqlColumnNames() {
    return getExternalColumns().stream().map(IExternalColumn::getName).collect(Collectors.toList());
  }
}
