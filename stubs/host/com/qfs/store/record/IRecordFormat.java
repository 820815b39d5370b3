// Stand-in for the host framework: the format (field names and types) of records.
package com.qfs.store.record;

import java.util.List;

/** Names and types of the fields of records. */
public interface IRecordFormat {

  int getFieldCount();

  List<String> getFieldNames();

  String getFieldName(int fieldIndex);

  /** Index of the field, or -1 when there is no such field. */
  int getFieldIndex(String fieldName);

  /** The {@link com.qfs.store.Types} code of the field. */
  int getType(int fieldIndex);

  Class<?> getContentClass(int fieldIndex);

  Object getDefault(int fieldIndex);

  /** A record of this format holding the given values (kept, not copied). */
  IRecord newRecord(Object[] values);
}
