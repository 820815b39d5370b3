// Stand-in for the host framework: a query ready to run, with its parameter values and timeout.
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

/** A query with everything needed to run it. */
public interface IRunnableQuery {

  /** The query in the unified form the SQL generation reads. */
  UnifiedApiQuery toUnifiedApiQuery();

  /** A human-readable description of the query. */
  String describe();
}
