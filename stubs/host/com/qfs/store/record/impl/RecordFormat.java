// Stand-in for the host framework: plain record format.
package com.qfs.store.record.impl;

import com.ixdaro.type.IFieldType;
import com.qfs.store.record.IRecord;
import com.qfs.store.record.IRecordFormat;

import java.util.List;

/** A record format made of field names and their field types. */
public class RecordFormat implements IRecordFormat {

  private final List<String> fieldNames;
  private final List<IFieldType> fieldTypes;

  public RecordFormat(final List<String> fieldNames, final List<? extends IFieldType> fieldTypes) {
    this.fieldNames = List.copyOf(fieldNames);
    this.fieldTypes = List.copyOf(fieldTypes);
  }

  public IFieldType getFieldType(final int fieldIndex) {
    return fieldTypes.get(fieldIndex);
  }

  @Override
  public int getFieldCount() {
    return fieldNames.size();
  }

  @Override
  public List<String> getFieldNames() {
    return fieldNames;
  }

  @Override
  public String getFieldName(final int fieldIndex) {
    return fieldNames.get(fieldIndex);
  }

  @Override
  public int getFieldIndex(final String fieldName) {
    return fieldNames.indexOf(fieldName);
  }

  @Override
  public int getType(final int fieldIndex) {
    return fieldTypes.get(fieldIndex).getType();
  }

  @Override
  public Class<?> getContentClass(final int fieldIndex) {
    return fieldTypes.get(fieldIndex).getContentClass();
  }

  @Override
  public Object getDefault(final int fieldIndex) {
    return fieldTypes.get(fieldIndex).getDefaultValue();
  }

  @Override
  public IRecord newRecord(final Object[] values) {
    return new ArrayRecord(this, values);
  }

  @Override
  public String toString() {
    return "RecordFormat" + fieldNames;
  }
}
