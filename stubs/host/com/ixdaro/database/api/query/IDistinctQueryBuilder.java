// Stand-in for the host framework: runner interfaces of a distinct query.
package com.ixdaro.database.api.query;

import com.qfs.concurrent.ICompletionSync;
import com.qfs.store.query.ICursor;
import java.time.Duration;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/** Runner interfaces of a {@link DistinctQuery}. */
public interface IDistinctQueryBuilder {

  /** Runs a distinct query; the result is a cursor over the distinct tuples. */
  interface IDistinctQueryRunner {

    /** Sets the query timeout. */
    IDistinctQueryRunnerWithTimeout withTimeout(Duration timeout);

    /** Delivers the cursor to the acceptor instead of returning it. */
    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);

    /** Runs the query in the calling thread. */
    ICursor runCurrentThread();

    /** Runs the query and returns its cursor. */
    ICursor run();
  }

  /** A distinct query runner with a timeout. */
  interface IDistinctQueryRunnerWithTimeout {

    ICursor run() throws TimeoutException;

    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);
  }

  /** A distinct query runner delivering its result to an acceptor. */
  interface IDistinctQueryBuilderWithAcceptor {

    /** Runs the query and waits until the acceptor was completed. */
    ICompletionSync run();

    /** Runs the query as a child of the given completer. */
    void runAsync(CountedCompleter<?> completer);
  }
}
