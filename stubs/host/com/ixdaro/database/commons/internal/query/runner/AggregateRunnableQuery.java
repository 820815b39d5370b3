// Stand-in for the host framework: an aggregate query ready to run.
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;

/** An aggregate query with its parameter values, timeout and result tracker. */
public class AggregateRunnableQuery implements IRunnableQuery {

  private final AggregateQuery query;
  private final Map<String, Object> operands;
  @Nullable private final Duration timeout;
  private final Supplier<? extends IRetrievalResultTracker> sizeTracker;
  private final boolean feeding;

  public AggregateRunnableQuery(
      final AggregateQuery query,
      final Map<String, Object> operands,
      @Nullable final Duration timeout,
      final Supplier<? extends IRetrievalResultTracker> sizeTracker,
      final boolean feeding) {
    this.query = query;
    this.operands = operands;
    this.timeout = timeout;
    this.sizeTracker = sizeTracker;
    this.feeding = feeding;
  }

  public AggregateQuery getQuery() {
    return this.query;
  }

  public Map<String, Object> getOperands() {
    return this.operands;
  }

  @Nullable
  public Duration getTimeout() {
    return this.timeout;
  }

  public Supplier<? extends IRetrievalResultTracker> getSizeTracker() {
    return this.sizeTracker;
  }

  public boolean isFeeding() {
    return this.feeding;
  }

  /** The same runnable query for another query (e.g. a sub-query of a multi-step query). */
  public AggregateRunnableQuery withQuery(final AggregateQuery otherQuery) {
    return new AggregateRunnableQuery(otherQuery, operands, timeout, sizeTracker, feeding);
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
    return "AggregateRunnableQuery[" + describe() + ", operands=" + this.operands
        + ", timeout=" + this.timeout + ", feeding=" + this.feeding + "]";
  }
}
