// Stand-in for the host framework: helpers to run queries on external databases.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.qfs.concurrent.ICompletionSync;
import com.qfs.store.record.impl.IDictionaryProvider;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;

/** Helpers to run queries on external databases. */
public final class DatabaseQueryUtil {

  private DatabaseQueryUtil() {}

  /**
   * Builds the task of a query as the child of a new root completer, submits it and waits until
   * the root completes (its failure is kept as thrown, not as {@code ForkJoinTask} re-creates it).
   *
   * @param taskFactory builds the task, given its parent
   * @param submitter submits the task to its pool
   * @return a sync on the finished work
   * @throws RuntimeException the failure of the task (a checked one wrapped)
   */
  public static ICompletionSync runQueryInThreadAndBlock(
      final Function<CountedCompleter<?>, ? extends ForkJoinTask<?>> taskFactory,
      final Consumer<? super ForkJoinTask<?>> submitter) {
    final RootCompleter root = new RootCompleter();
    submitter.accept(taskFactory.apply(root));
    try {
      root.done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException("Interrupted while waiting for the query", e);
    }
    if (root.failure != null) {
      if (root.failure instanceof RuntimeException) {
        throw (RuntimeException) root.failure;
      }
      if (root.failure instanceof Error) {
        throw (Error) root.failure;
      }
      throw new IxdaRoRuntimeException(root.failure.getMessage(), root.failure);
    }
    return () -> {};
  }

  /** The query's timeout when it has one, never longer than the limit. */
  public static Duration getTimeoutOrLimit(@Nullable final Duration timeout, final Duration limit) {
    return timeout == null || timeout.compareTo(limit) > 0 ? limit : timeout;
  }

  /** The message of a query that ran out of time. */
  public static String getQueryTimeoutMessage(
      @Nullable final Duration timeout,
      final ExecutableQueryWithNamedParameters query,
      final String queryId) {
    return "The query (id " + queryId + ") timed out after " + timeout + ": " + query.getSql()
        + " with parameters " + query.getParameters();
  }

  /** The dictionaries of the selection fields of the result, by field index. */
  public static IDictionaryProvider buildDictionaryProvider(final SqlResultModel resultModel) {
    final List<SqlResolvedSelectionField> fields = resultModel.getSelectionFields();
    return fieldIndex -> fields.get(fieldIndex).getDictionary();
  }

  /** The root of the tasks of a blocking run: completes when its child does, keeps its failure. */
  private static final class RootCompleter extends CountedCompleter<Void> {

    private static final long serialVersionUID = 1L;

    private final transient CountDownLatch done = new CountDownLatch(1);
    private transient volatile Throwable failure;

    @Override
    public void compute() {
      // Never run: it completes through its child
    }

    @Override
    public void onCompletion(final CountedCompleter<?> caller) {
      this.done.countDown();
    }

    @Override
    public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
      if (this.done.getCount() > 0) {
        this.failure = ex;
        this.done.countDown();
      }
      return true;
    }
  }
}
