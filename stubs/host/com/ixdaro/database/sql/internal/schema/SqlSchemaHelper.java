// Stand-in for the host framework: helpers between SQL schemas and record formats.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.type.IFieldType;
import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.impl.RecordFormat;
import java.util.List;
import java.util.stream.Collectors;

/** Schema helpers. */
public final class SqlSchemaHelper {

  private SqlSchemaHelper() {}

  /**
   * The format of plain (not dictionarized) result records: one field per selection field, named
   * by its alias, with the given type.
   */
  public static IRecordFormat getPlainRecordFormat(
      List<IFieldType> fieldTypes, SqlResultModel resultModel) {
    return new RecordFormat(
        resultModel.getSelectionFields().stream()
            .map(SqlResolvedSelectionField::getFieldAlias)
            .collect(Collectors.toUnmodifiableList()),
        fieldTypes);
  }
}
