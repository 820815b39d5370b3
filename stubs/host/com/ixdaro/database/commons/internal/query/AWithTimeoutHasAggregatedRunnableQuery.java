// Stand-in for the host framework: an aggregate query runner with a timeout set.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import java.time.Duration;

/**
 * Keeps the runner and the timeout; the database's subclass builds the runner with both.
 *
 * @param <T> the database's aggregate query runner
 */
public abstract class AWithTimeoutHasAggregatedRunnableQuery<T extends AHasAggregatedRunnableQuery>
    implements IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout {

  protected final T underlying;
  protected final Duration timeout;

  protected AWithTimeoutHasAggregatedRunnableQuery(final T underlying, final Duration timeout) {
    this.underlying = underlying;
    this.timeout = timeout;
  }
}
