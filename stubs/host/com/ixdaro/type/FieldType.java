// Stand-in for the host framework: plain implementation of IFieldType.
package com.ixdaro.type;

import com.qfs.store.ExtendedContentType;
import com.qfs.store.Types;

import java.util.Objects;

/** A field type built from a type code, a content class and a default value. */
public final class FieldType implements IFieldType {

  /** Default value of a non-nullable string. */
  public static final String DEFAULT_STRING = "N/A";

  private final int type;
  private final Class<?> contentClass;
  private final Object defaultValue;

  private FieldType(int type, Class<?> contentClass, Object defaultValue) {
    this.type = type;
    this.contentClass = contentClass;
    this.defaultValue = defaultValue;
  }

  /** A type as given, without checking that the default value fits it. */
  public static FieldType unsafeType(int type, Class<?> contentClass, Object defaultValue) {
    return new FieldType(type, contentClass, defaultValue);
  }

  /** A nullable type (default value null). */
  public static FieldType nullable(int type, Class<?> contentClass) {
    return new FieldType(Types.setNullable(type), contentClass, null);
  }

  /** A non-nullable type with the usual default value of its content type. */
  public static FieldType nonNullable(int type, Class<?> contentClass) {
    return new FieldType(type, contentClass, defaultValueOf(type));
  }

  /** The type of one element of an array type (non-nullable, with its usual default). */
  public static IFieldType resolveArrayInnerType(IFieldType arrayType) {
    final int inner = Types.getComponentType(arrayType.getType());
    final Class<?> componentClass = arrayType.getContentClass().getComponentType();
    return nonNullable(inner, componentClass == null ? Object.class : componentClass);
  }

  private static Object defaultValueOf(int type) {
    switch (ExtendedContentType.of(type)) {
      case BOOLEAN: return Boolean.FALSE;
      case INTEGER: return 0;
      case LONG: return 0L;
      case FLOAT: return 0f;
      case DOUBLE: return 0d;
      case STRING: return DEFAULT_STRING;
      default: return null;
    }
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public ExtendedContentType getContentType() {
    return ExtendedContentType.of(type);
  }

  @Override
  public Class<?> getContentClass() {
    return contentClass;
  }

  @Override
  public Object getDefaultValue() {
    return defaultValue;
  }

  @Override
  public boolean isNullable() {
    return Types.isNullable(type);
  }

  @Override
  public boolean isPrimitive() {
    switch (getContentType()) {
      case BOOLEAN: case INTEGER: case LONG: case FLOAT: case DOUBLE: return true;
      default: return false;
    }
  }

  @Override
  public boolean isArray() {
    return Types.isArray(type);
  }

  @Override
  public boolean supportsEmptyString() {
    return isNullable() || getContentType() != ExtendedContentType.STRING;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldType
        && ((FieldType) o).type == type
        && ((FieldType) o).contentClass == contentClass
        && Objects.equals(((FieldType) o).defaultValue, defaultValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, contentClass, defaultValue);
  }

  @Override
  public String toString() {
    return (isNullable() ? "nullable " : "") + contentClass.getSimpleName();
  }
}
