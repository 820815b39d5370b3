// Stand-in for the host framework: a selected field resolved against the schema.
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import com.qfs.dic.IWritableDictionary;
import java.util.List;
import javax.annotation.Nullable;
import lombok.Value;

/**
 * A selected field: its alias and type, the base-table columns it reads, the result columns they
 * come back as, its dictionary and its custom reader creator (null for the default reader).
 */
@Value
public class SqlResolvedSelectionField {
  FieldPath fieldPath;
  String fieldAlias;
  IFieldType type;
  List<SqlColumn> sqlColumns;
  List<SqlResultColumn> resultColumns;

  /** Null when the field has no dictionary. */
  @Nullable IWritableDictionary<Object> dictionary;

  @Nullable IResponseReaderCreator<?> customReaderCreator;
}
