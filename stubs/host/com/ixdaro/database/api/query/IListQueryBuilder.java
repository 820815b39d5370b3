// Stand-in for the host framework: runner interfaces of a list query.
package com.ixdaro.database.api.query;

import com.qfs.concurrent.ICompletionSync;
import com.qfs.store.query.ICursor;
import java.time.Duration;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/** Runner interfaces of a {@link ListQuery}. */
public interface IListQueryBuilder {

  /** Runs a list query; the result is a cursor over the selected fields. */
  interface IListQueryRunner {

    /** Makes the cursor return dictionary positions for dictionarized fields. */
    IListQueryRunner withDictionarizedValues();

    /** Delivers the cursor to the acceptor instead of returning it. */
    IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor<ICursor> acceptor);

    /** Sets the query timeout. */
    IListQueryRunnerWithTimeout withTimeout(Duration timeout);

    /** Runs the query in the calling thread. */
    ICursor runCurrentThread();

    /** Runs the query and returns its cursor. */
    ICursor run();
  }

  /** A list query runner with a timeout. */
  interface IListQueryRunnerWithTimeout {

    IListQueryRunnerWithTimeout withDictionarizedValues();

    ICursor run() throws TimeoutException;

    IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor<ICursor> acceptor);
  }

  /** A list query runner delivering its result to an acceptor. */
  interface IListQueryBuilderWithAcceptor {

    IListQueryBuilderWithAcceptor withDictionarizedValues();

    /** Runs the query and waits until the acceptor was completed. */
    ICompletionSync run();

    /** Runs the query as a child of the given completer. */
    void runAsync(CountedCompleter<?> completer);
  }
}
