// Stand-in for the host framework: a type the dialect lacks.
package com.ixdaro.database.sql.internal.query;

/** Thrown when a SQL dialect has no column type for a field type. */
public class TypeNotSupportedBySqlDialectException extends RuntimeException {

  public TypeNotSupportedBySqlDialectException(final String message) {
    super(message);
  }
}
