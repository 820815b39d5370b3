/*
 * Runs a distinct query against BigQuery in one of two ways: synchronously, returning a cursor, or
 * through an acceptor as a task submitted to the BigQuery executor. The synchronous path opens a
 * tracing span, validates the query and compiles it into SQL with named parameters, then creates
 * job info and runs the job for a cursor. The acceptor path validates the query and wraps it in a
 * task that is submitted to the executor. The optional timeout is mutable state read by both
 * paths, so withTimeout must be called before run or withAcceptor for it to apply.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.SqlQueryValidationUtil;
import com.google.cloud.bigquery.JobInfo;
import com.qfs.concurrent.ICompletionSync;
import com.qfs.store.query.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class BigqueryDistinctRunnableQuery
    implements IDistinctQueryBuilder.IDistinctQueryRunner, IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {
  private static final Logger LOGGER = Logger
      .getLogger(BigqueryDistinctRunnableQuery.class.getName());
  /**
   * Passed as false to both the cursor run and the task, so neither path asks for dictionarized
   * values.
   */
  private static final boolean DICTIONARIZED_VALUES = false;
  private final BigqueryDataVersion version;
  private final DistinctQuery query;
  private final Map<String, Object> operands;
  /**
   * Null means no timeout. It is read when SQL is compiled or a task is built, so a change affects
   * only later runs.
   */
  @Nullable
  private Duration timeout;

  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(final Duration timeout) {
    // Returns this same object, so the timeout stays on this runner and is also seen by a later
    // withAcceptor call.
    this.timeout = timeout;
    return this;
  }

  @Override
  public ICursor run() {
    // The span is a child of whatever span is current on the calling thread and carries the
    // query's tags.
    final Span distinctQuerySpan = ObservabilityUtil
        .buildSpanNotStarted(Span.current(), "DirectQuery distinct query", this.query.getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("dq-distinct-query", this.query.describe())
        .startSpan();
    LOGGER.fine(() -> "Executing query : " + this.query.describe());

    // Making the span current lets doRun attach the job id through Span.current() without passing
    // the span along.
    try (final Scope scope = distinctQuerySpan.makeCurrent()) {
      final ComputedQueryWithNamedParameters sqlQuery = this.createQuery(this.version, this.query);

      distinctQuerySpan
          .setAttribute("sql-query", sqlQuery.getQuery().getSql())
          .setAttribute("sql-query-params",
              sqlQuery.getQuery().getParameters().toString());
      return this.doRun(sqlQuery);
    } catch (final Exception ex) {
      // The exception is recorded and rethrown unchanged; the finally block ends the span on
      // success and on failure alike.
      distinctQuerySpan.recordException(ex);
      throw ex;
    } finally {
      distinctQuerySpan.end();
    }
  }

  private ICursor doRun(final ComputedQueryWithNamedParameters sqlQuery) {
    final JobInfo jobInfo = BigqueryQueryUtil
        .createQueryJobInfo(this.version.getConfiguration(), sqlQuery.getQuery());
    // Span.current() here is the distinct-query span made current in run, so the job id lands on
    // that span.
    Span.current()
        .setAttribute("bigquery-job-id", jobInfo.getJobId().toString());

    return BigqueryQueryUtil
        .runQueryForCursor(this.version.getConfiguration().getBigquery(),
            sqlQuery, jobInfo, DICTIONARIZED_VALUES);
  }

  @Override
  public ICursor runCurrentThread() {
    // No thread switch happens; this is the same call as run.
    return this.run();
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
      final IAsyncResultAcceptor<ICursor> acceptor) {
    return new IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor() {
      @Override
      public ICompletionSync run() {
        // This is the blocking variant. It is given a factory that builds the task from a parent
        // task, and the submit function that puts it on the BigQuery executor.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            parentTask -> buildTask(parentTask, acceptor), BigqueryQueryUtil::submitBigqueryTask);
      }

      @Override
      public void runAsync(final CountedCompleter<?> completer) {
        final BigqueryQueryToCursorTask<DistinctRunnableQuery> queryTask = buildTask(completer, acceptor);
        // The pending count is raised before submission so the completer cannot complete before
        // the submitted task reports back.
        completer.addToPendingCount(1);
        BigqueryQueryUtil.submitBigqueryTask(queryTask);
      }
    };
  }

  private ComputedQueryWithNamedParameters createQuery(final BigqueryDataVersion version,
      final DistinctQuery query) {
    // The query is checked against the entity resolver before any SQL is built, so an invalid
    // query fails before compilation.
    SqlQueryValidationUtil.checkQuery(query, version.getEntityResolver());
    final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(query, this.operands, this.timeout);
    return BigquerySqlUtil.compute(version, apiQuery);
  }

  private BigqueryQueryToCursorTask<DistinctRunnableQuery> buildTask(
      final CountedCompleter<?> completer,
      final IAsyncResultAcceptor<ICursor> acceptor) {
    // Validation happens before the task is created, so an invalid query is never handed to the
    // executor.
    SqlQueryValidationUtil.checkQuery(this.query, this.version.getEntityResolver());
    return new BigqueryQueryToCursorTask<>(
        completer,
        new DistinctRunnableQuery(this.query, this.operands, this.timeout),
        this.version,
        DICTIONARIZED_VALUES,
        acceptor);
  }


  public BigqueryDistinctRunnableQuery(
      final BigqueryDataVersion version,
      final DistinctQuery query,
      final Map<String, Object> operands) {
    this.version = version;
    this.query = query;
    this.operands = operands;
  }
}
