// Stand-in for the host framework: int codes of the store's data types.
package com.qfs.store;

/**
 * Type codes: a component type in the low bits, {@link #ARRAY_FLAG} for arrays and
 * {@link #NULLABLE_FLAG} for nullable types.
 */
public final class Types {

  public static final int TYPE_OBJECT = 0;
  public static final int TYPE_BOOLEAN = 1;
  public static final int TYPE_INT = 2;
  public static final int TYPE_LONG = 3;
  public static final int TYPE_FLOAT = 4;
  public static final int TYPE_DOUBLE = 5;
  public static final int TYPE_STRING = 6;

  public static final int ARRAY_FLAG = 0x10;
  public static final int NULLABLE_FLAG = 0x100;

  public static final int TYPE_INT_ARRAY = TYPE_INT | ARRAY_FLAG;
  public static final int TYPE_LONG_ARRAY = TYPE_LONG | ARRAY_FLAG;
  public static final int TYPE_FLOAT_ARRAY = TYPE_FLOAT | ARRAY_FLAG;
  public static final int TYPE_DOUBLE_ARRAY = TYPE_DOUBLE | ARRAY_FLAG;
  public static final int TYPE_STRING_ARRAY = TYPE_STRING | ARRAY_FLAG;
  public static final int TYPE_OBJECT_ARRAY = TYPE_OBJECT | ARRAY_FLAG;

  private static final String[] NAMES = {"Object", "boolean", "int", "long", "float", "double", "String"};

  private Types() {}

  /** The name of a type, e.g. {@code "double[]"}; nullability is not part of it. */
  public static String getTypeString(int type) {
    return NAMES[getComponentType(type)] + (isArray(type) ? "[]" : "");
  }

  public static int setNullable(int type) {
    return type | NULLABLE_FLAG;
  }

  public static boolean isNullable(int type) {
    return (type & NULLABLE_FLAG) != 0;
  }

  public static boolean isArray(int type) {
    return (type & ARRAY_FLAG) != 0;
  }

  /** The type of one element (or of the value itself when not an array), without flags. */
  public static int getComponentType(int type) {
    return type & 0xF;
  }
}
