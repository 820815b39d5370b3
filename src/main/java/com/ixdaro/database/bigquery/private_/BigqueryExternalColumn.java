package com.ixdaro.database.bigquery.private_;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.google.cloud.bigquery.Field;

import lombok.Value;

/** A column of a BigQuery table, with its BigQuery schema field. */
@Value
public class BigqueryExternalColumn implements IExternalColumn {

  String name;
  Field field;

  /**
   * BigQuery reads a missing mode as NULLABLE; REQUIRED columns never hold null and REPEATED ones
   * hold an array, possibly empty, but never null.
   */
  public static boolean isNullable(Field field) {
    return field.getMode() == null || Field.Mode.NULLABLE.equals(field.getMode());
  }
}
