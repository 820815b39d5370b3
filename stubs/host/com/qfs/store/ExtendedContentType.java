// Stand-in for the host framework: content type of a field (dates and timestamps are OBJECT).
package com.qfs.store;

/** Content type of a field, derived from its type code. */
public enum ExtendedContentType {
  OBJECT, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, STRING,
  OBJECT_ARRAY, BOOLEAN_ARRAY, INTEGER_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY, STRING_ARRAY;

  public boolean isArray() {
    return ordinal() >= OBJECT_ARRAY.ordinal();
  }

  /** The content type of a {@link Types} code. */
  public static ExtendedContentType of(int type) {
    return values()[Types.getComponentType(type) + (Types.isArray(type) ? OBJECT_ARRAY.ordinal() : 0)];
  }
}
