/*
 * Runs a list query against BigQuery, either synchronously for a cursor or through a partitioned
 * acceptor as a task on the BigQuery executor. The builder state, meaning the dictionarized flag
 * and the timeout, is mutable on this object. The timeout and acceptor views are inner objects
 * that write to and run through the same outer instance, so a setting made on any view affects the
 * others. The synchronous path compiles the query under a tracing span and runs it as a job. The
 * acceptor path wraps the query in a task and wraps the acceptor in
 * ResultAcceptorWithoutPartitioningWrapper.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.ResultAcceptorWithoutPartitioningWrapper;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.ListRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.google.cloud.bigquery.JobInfo;
import com.qfs.concurrent.ICompletionSync;
import com.qfs.store.query.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class BigqueryListRunnableQuery implements IListQueryBuilder.IListQueryRunner {
  private static final Logger LOGGER = Logger
      .getLogger(BigqueryListRunnableQuery.class.getName());
  private final BigqueryDataVersion version;
  private final ListQuery query;
  private final Map<String, Object> operands;
  /**
   * False by default. It is read when the query runs or when a task is built, so it must be set
   * before either.
   */
  private boolean dictionarizedValues = false;
  @Nullable
  private Duration timeout;

  @Override
  public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
    this.dictionarizedValues = true;
    return this;
  }

  @Override
  public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
      final IPartitionedResultAcceptor acceptor) {
    return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {
      @Override
      public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
        // Sets the flag on the outer runner and returns this view, so chained calls stay on the
        // acceptor view.
        BigqueryListRunnableQuery.this.withDictionarizedValues();
        return this;
      }

      @Override
      public ICompletionSync run() {
        // Blocks the caller until the task built by getListQueryTask, submitted through the
        // BigQuery executor, completes.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            parentTask -> getListQueryTask(parentTask, acceptor), BigqueryQueryUtil::submitBigqueryTask);
      }

      @Override
      public void runAsync(final CountedCompleter<?> completer) {
        final BigqueryQueryToCursorTask<ListRunnableQuery> queryTask = getListQueryTask(completer, acceptor);
        // The pending count is raised before submission so the completer cannot complete before
        // this task reports back.
        completer.addToPendingCount(1);
        BigqueryQueryUtil.submitBigqueryTask(queryTask);
      }
    };
  }

  BigqueryQueryToCursorTask<ListRunnableQuery> getListQueryTask(
      final CountedCompleter<?> completer,
      final IPartitionedResultAcceptor acceptor) {
    // The flag and timeout are captured when the task is built, so changing them afterwards does
    // not affect a task already built.
    final ListRunnableQuery runnableQuery =
        new ListRunnableQuery(
            this.query,
            this.operands,
            this.dictionarizedValues,
            this.timeout
        );
    return new BigqueryQueryToCursorTask<>(
        completer,
        runnableQuery,
        this.version,
        runnableQuery.isDictionarizedValues(),
        new ResultAcceptorWithoutPartitioningWrapper<>(acceptor));
  }

  @Override
  public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(final Duration timeout) {
    this.timeout = timeout;
    // Returns a new view on each call, but the timeout is stored on the outer runner, so every
    // view shares it.
    return new BigqueryListRunnableQueryWithTimeout();
  }

  @Override
  public ICursor runCurrentThread() {
    // No thread switch happens; this is the same call as run.
    return this.run();
  }

  @Override
  public ICursor run() {
    final Span listQuerySpan = ObservabilityUtil
        .buildSpanNotStarted(Span.current(), "DirectQuery list query", this.query.getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("dq-list-query", this.query.describe())
        .startSpan();
    LOGGER.fine(() -> "Executing query : " + this.query.describe());

    try (final Scope scope = listQuerySpan.makeCurrent()) {
      final ComputedQueryWithNamedParameters sqlQuery = this.generateSqlQuery();
      // The SQL and its parameters are put on the span before the job runs, so they are present
      // even if the run fails.
      listQuerySpan
          .setAttribute("sql-query", sqlQuery.getQuery().getSql())
          .setAttribute("sql-query-params",
              sqlQuery.getQuery().getParameters().toString());
      return this.doRun(sqlQuery);
    } catch (final Exception ex) {
      listQuerySpan.recordException(ex);
      throw ex;
    } finally {
      listQuerySpan.end();
    }
  }

  private ICursor doRun(
      final ComputedQueryWithNamedParameters sqlQuery) {
    final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(this.version.getConfiguration(), sqlQuery.getQuery());
    Span.current()
        .setAttribute("bigquery-job-id", jobInfo.getJobId().toString());

    // The dictionarized flag is read from the field at this moment, not captured earlier.
    return BigqueryQueryUtil.runQueryForCursor(
        this.version.getConfiguration().getBigquery(),
        sqlQuery,
        jobInfo,
        this.dictionarizedValues);
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // The timeout may be null, in which case the unified query is built without one.
    final UnifiedApiQuery unifiedQuery = UnifiedApiQuery.from(this.query, this.operands, this.timeout);
    return BigquerySqlUtil.compute(this.version, unifiedQuery);
  }

  public BigqueryListRunnableQuery(
      final BigqueryDataVersion version,
      final ListQuery query,
      final Map<String, Object> operands) {
    this.version = version;
    this.query = query;
    this.operands = operands;
  }

  /**
   * A non-static inner class, so each method reaches the outer runner's state directly. run
   * declares TimeoutException, but it only delegates to the outer run.
   */
  class BigqueryListRunnableQueryWithTimeout
      implements IListQueryBuilder.IListQueryRunnerWithTimeout {

    @Override
    public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
      BigqueryListRunnableQuery.this.withDictionarizedValues();
      return this;
    }

    @Override
    public ICursor run() throws TimeoutException {
      // Uses the timeout stored by withTimeout, because the outer run compiles the SQL from that
      // field.
      return BigqueryListRunnableQuery.this.run();
    }

    @Override
    public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
        final IPartitionedResultAcceptor acceptor) {
      return BigqueryListRunnableQuery.this.withAcceptor(acceptor);
    }
  }
}
