// Stand-in for the host framework: wraps failures of query result processing.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;

/** Helpers for query failures. */
public final class QueryExceptionUtil {

  private QueryExceptionUtil() {}

  /** Wraps a failure met while reading the result of the query, naming its SQL and parameters. */
  public static RuntimeException wrapResultProcessingException(
      final ExecutableQueryWithNamedParameters query, final Throwable cause) {
    return new IxdaRoRuntimeException(
        "Failed to process the result of the SQL query: " + query.getSql()
            + " with parameters " + query.getParameters(),
        cause);
  }
}
