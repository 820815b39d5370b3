package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.qfs.store.query.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * Task that executes a computable query, and finally build an {@link ICursor} with this query
 * results.
 *
 * <p>This task will first compute the given runnable query, then it will run the corresponding
 * {@link BigqueryQueryTask}, and finally it will build an {@link ICursor} on the table returned by
 * the executed task.
 *
 * <p>Its completion is acknowledged by the {@link IAsyncResultAcceptor} that is set during the
 * construction. If the task completes normally, the computed cursor is set as result. If the query
 * task fails, {@link IAsyncResultAcceptor#completeExceptionally} is called.
 *
 * @param <Q> The type of the query that is run.
 */
public class BigqueryQueryToCursorTask<Q extends IRunnableQuery>
    extends CancellableCountedCompleterWithChildren<Void> {
  private static final Logger LOGGER =
      Logger.getLogger(BigqueryQueryToCursorTask.class.getName());

  /** the query that will be run by this task. */
  private final transient Q runnableQuery;
  /** the data version on which to run the query. */
  private final transient BigqueryDataVersion version;
  /**
   * whether the created cursor should return the values dictionarized or un-dictionarized.
   */
  private final boolean dictionarizedValues;
  /** the acceptor that will be notified about the query completion. */
  private final transient IAsyncResultAcceptor<ICursor> acceptor;

  protected transient Span span;

  /** The result of the query computation. */
  private transient ComputedQueryWithNamedParameters computedQuery;

  /** The task that is executed to get the query result table. */
  private BigqueryQueryTask queryTask;

  /**
   * Constructor.
   *
   * @param runnableQuery the query that will be run by this task.
   * @param version the data version on which to run the query.
   * @param dictionarizedValues whether the result cursor should return dictionarized values.
   * @param acceptor the acceptor that will be notified about the query completion.
   */
  protected BigqueryQueryToCursorTask(
      final CountedCompleter<?> parent,
      final Q runnableQuery,
      final BigqueryDataVersion version,
      final boolean dictionarizedValues,
      final IAsyncResultAcceptor<ICursor> acceptor) {
    super(parent);
    this.runnableQuery = runnableQuery;
    this.version = version;
    this.acceptor = acceptor;
    this.dictionarizedValues = dictionarizedValues;
  }

  @Override
  protected void computeSafely() {
    span =
        ObservabilityUtil.buildSpanNotStarted(this.parentSpan, "DirectQuery cursor query")
            .setAttribute("database", "bigquery")
            .setAttribute("dq-runnable-query", runnableQuery.toString())
            .startSpan();
    LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());
    try (final Scope scope = span.makeCurrent()) {
      final UnifiedApiQuery apiQuery = runnableQuery.toUnifiedApiQuery();
      // Kept in a field because processResult needs its result model to build the cursor.
      this.computedQuery = BigquerySqlUtil.compute(this.version, apiQuery);
      final ExecutableQueryWithNamedParameters sqlQuery = this.computedQuery.getQuery();
      span.setAttribute("sql-query", sqlQuery.getSql())
          .setAttribute("sql-query-params", sqlQuery.getParameters().toString());
      // No regular-completion consumer: the result table is read later through getRawResult in
      // processResult. Failures go straight to the acceptor.
      this.queryTask =
          BigqueryQueryUtil.prepareQueryTask(
              this,
              sqlQuery,
              this.version.getConfiguration(),
              null,
              this.acceptor::completeExceptionally);
      // Registered as a child before it is started, with this task as its parent, so this task
      // completes only after the query task does.
      this.addChild(this.queryTask);
      BigqueryQueryUtil.runBigqueryTask(this.queryTask);
    }
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) {
    final SpanBuilder acceptorSpan =
        ObservabilityUtil.buildSpanNotStarted(span, "Bigquery result Processing");
    // Runs only after the query task completed normally, so getRawResult holds the result table.
    ObservabilityUtil.runInSpan(acceptorSpan, this::processResult);
    span.end();
  }

  private void processResult() {
    try {
      final ICursor cursor =
          BigqueryQueryUtil.createCursorFromTable(
              this.version.getConfiguration().getBigquery(),
              this.computedQuery.getResultModel(),
              this.queryTask.getRawResult(),
              dictionarizedValues);
      // The cursor is handed over before complete() is called, so the acceptor has the result when
      // it is told the query finished.
      this.acceptor.onResult(cursor);
      this.acceptor.complete();
    } catch (Exception e) {
      // The SQL query is attached to the error so the failure can be traced back to its statement.
      throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
    }
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    if (span != null) {
      span.recordException(ex).end();
    }
    // The span is ended first; the decision to propagate is left to the base class.
    return super.onExceptionalCompletion(ex, caller);
  }
}
