// Stand-in for the host framework: a SQL feature the dialect lacks.
package com.ixdaro.database.sql.internal.query;

/** Thrown when a SQL dialect cannot express a feature. */
public class FeatureNotSupportedBySqlDialectException extends RuntimeException {

  public FeatureNotSupportedBySqlDialectException(final String message) {
    super(message);
  }
}
