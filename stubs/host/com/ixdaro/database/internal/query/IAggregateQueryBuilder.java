// Stand-in for the host framework: the runner interfaces of an aggregate query.
package com.ixdaro.database.internal.query;

import com.qfs.concurrent.ICompletionSync;
import java.time.Duration;
import java.util.concurrent.CountedCompleter;

/** Steps of running an {@link AggregateQuery}: optional timeout, acceptor, then run. */
public interface IAggregateQueryBuilder {

  /** A query ready to run, without a timeout. */
  interface IAggregateQueryRunner extends IAggregateQueryRunnerWithTimeout {

    IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout);
  }

  /** A query with its timeout set. */
  interface IAggregateQueryRunnerWithTimeout {

    IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor acceptor);
  }

  /** A query with its acceptor. */
  interface IAggregateQueryRunnerWithAcceptor {

    /** Runs the query and blocks until the acceptor was completed. */
    ICompletionSync run();

    /** Runs the query as a child of {@code parent}. */
    void runAsync(CountedCompleter<?> parent);
  }
}
