// Stand-in for the host framework: a distinct query ready to run.
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import java.time.Duration;
import java.util.Map;
import javax.annotation.Nullable;

/** A distinct query with its parameter values and timeout. */
public class DistinctRunnableQuery implements IRunnableQuery {

  private final DistinctQuery query;
  private final Map<String, Object> operands;
  @Nullable private final Duration timeout;

  public DistinctRunnableQuery(
      final DistinctQuery query,
      final Map<String, Object> operands,
      @Nullable final Duration timeout) {
    this.query = query;
    this.operands = operands;
    this.timeout = timeout;
  }

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(this.query, this.operands, this.timeout);
  }

  @Override
  public String describe() {
    return this.query.describe();
  }

  @Override
  public String toString() {
    return "DistinctRunnableQuery[" + describe() + ", operands=" + this.operands
        + ", timeout=" + this.timeout + "]";
  }
}
