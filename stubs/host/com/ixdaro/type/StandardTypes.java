// Stand-in for the host framework: the usual field types.
package com.ixdaro.type;

import static com.ixdaro.type.FieldType.nonNullable;
import static com.ixdaro.type.FieldType.nullable;

import com.qfs.store.Types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/** Common field types; dates and times are objects of their java.time class. */
public final class StandardTypes {

  public static final IFieldType STRING = nonNullable(Types.TYPE_STRING, String.class);
  public static final IFieldType NULLABLE_STRING = nullable(Types.TYPE_STRING, String.class);
  public static final IFieldType LONG = nonNullable(Types.TYPE_LONG, long.class);
  public static final IFieldType NULLABLE_LONG = nullable(Types.TYPE_LONG, Long.class);
  public static final IFieldType BOOLEAN = nonNullable(Types.TYPE_BOOLEAN, boolean.class);
  public static final IFieldType NULLABLE_BOOLEAN = nullable(Types.TYPE_BOOLEAN, Boolean.class);
  public static final IFieldType DOUBLE = nonNullable(Types.TYPE_DOUBLE, double.class);
  public static final IFieldType NULLABLE_DOUBLE = nullable(Types.TYPE_DOUBLE, Double.class);
  public static final IFieldType LOCAL_DATE = nonNullable(Types.TYPE_OBJECT, LocalDate.class);
  public static final IFieldType NULLABLE_LOCAL_DATE = nullable(Types.TYPE_OBJECT, LocalDate.class);
  public static final IFieldType LOCAL_DATE_TIME = nonNullable(Types.TYPE_OBJECT, LocalDateTime.class);
  public static final IFieldType NULLABLE_LOCAL_DATE_TIME =
      nullable(Types.TYPE_OBJECT, LocalDateTime.class);
  public static final IFieldType LOCAL_TIME = nonNullable(Types.TYPE_OBJECT, LocalTime.class);
  public static final IFieldType NULLABLE_LOCAL_TIME = nullable(Types.TYPE_OBJECT, LocalTime.class);
  public static final IFieldType TIMESTAMP = nonNullable(Types.TYPE_OBJECT, ZonedDateTime.class);
  public static final IFieldType NULLABLE_TIMESTAMP = nullable(Types.TYPE_OBJECT, ZonedDateTime.class);
  public static final IFieldType OBJECT = nullable(Types.TYPE_OBJECT, Object.class);
  public static final IFieldType DOUBLE_ARRAY = nullable(Types.TYPE_DOUBLE_ARRAY, double[].class);
  public static final IFieldType LONG_ARRAY = nullable(Types.TYPE_LONG_ARRAY, long[].class);
  public static final IFieldType STRING_ARRAY = nullable(Types.TYPE_STRING_ARRAY, String[].class);
  public static final IFieldType OBJECT_ARRAY = nullable(Types.TYPE_OBJECT_ARRAY, Object[].class);

  private StandardTypes() {}
}
