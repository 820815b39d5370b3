// Stand-in for the host framework: the local type of a field.
package com.ixdaro.type;

import com.qfs.store.ExtendedContentType;

/** Local type of a field: type code, content class, default value and nullability. */
public interface IFieldType {

  /** The {@link com.qfs.store.Types} code, nullable flag included. */
  int getType();

  ExtendedContentType getContentType();

  Class<?> getContentClass();

  /** The value that replaces a null where the type cannot hold one. */
  Object getDefaultValue();

  boolean isNullable();

  /** Whether values are numbers or booleans. */
  boolean isPrimitive();

  boolean isArray();

  /** Whether an empty string is a valid value (otherwise it reads as the default value). */
  boolean supportsEmptyString();
}
