/*
 * Runs one SQL query as a BigQuery job without blocking the calling pool and exposes the resulting
 * table id as the task's raw result. computeSafely raises the pending count, opens the task span,
 * builds and submits the job, then returns. The job is awaited on SQL_EXECUTOR_SERVICE through a
 * CompletableFuture. Its whenComplete callback stores the result or reports the failure through
 * the interruptor, then hands completion to THREAD_POOL, which releases the extra pending count.
 * The completion hooks pass the outcome to the optional consumers and end the task span.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.TableId;
import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.qfs.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Task that executes an Sql query against Bigquery asynchronously. It will create a table-writing
 * bigquery job (the equivalent of a query), await for its completion, and finally return the table
 * where the query results were stored.
 */
public class BigqueryQueryTask extends CancellableCountedCompleter<TableId> {

  private static final Logger LOGGER = Logger.getLogger(BigqueryQueryTask.class.getName());

  /**
   * Prefix shared by the exception thrown inside the job supplier and the one built in
   * processThrowable.
   */
  private static final String ERROR_MESSAGE = "Failed to run SQL query : ";

  // Query execution parameters
  private final transient ExecutableQueryWithNamedParameters executableQuery;
  private final transient BigqueryConfiguration bigqueryConfig;
  /**
   * Both consumers may be null; the completion hooks skip them in that case.
   */
  private final transient Consumer<TableId> regularCompletion;
  private final transient Consumer<Throwable> exceptionalCompletion;

  /**
   * The response returned by BigQuery for the executed query, or {@code null} if not completed
   * normally or in case of cancellation.
   */
  private transient TableId response;

  /**
   * Task-level span, assigned only in computeSafely, so it is still null if the task completes
   * exceptionally before computing.
   */
  private transient Span span;

  /**
   * Constructor.
   *
   * @param executableQuery the SQL query to execute.
   * @param regularCompletion the consumer of the response when the query completes normally, or
   *     {@code null} if not needed.
   * @param exceptionalCompletion the consumer of exception when the query completes exceptionally,
   *     or {@code null} if not needed
   */
  public BigqueryQueryTask(
      final CountedCompleter<?> parent,
      final ExecutableQueryWithNamedParameters executableQuery,
      final BigqueryConfiguration bigqueryConfig,
      @Nullable final Consumer<TableId> regularCompletion,
      @Nullable final Consumer<Throwable> exceptionalCompletion) {
    super(parent);
    this.executableQuery = executableQuery;
    this.bigqueryConfig = bigqueryConfig;
    this.regularCompletion = regularCompletion;
    this.exceptionalCompletion = exceptionalCompletion;
  }

  @Override
  protected void computeSafely() {
    // This extra pending count stops the completer from completing when computeSafely returns; it
    // is balanced only by the completeInPool call in the job future's callback.
    this.addToPendingCount(1);
    span =
        ObservabilityUtil.buildSpanNotStarted(
                this.parentSpan, "Bigquery query task", executableQuery.getTags())
            .setAttribute("sql-query", executableQuery.getSql())
            .setAttribute("sql-query-params", executableQuery.getParameters().toString())
            .startSpan();
    LOGGER.fine(() -> "Executing query : " + executableQuery);
    try (final Scope scope = span.makeCurrent()) {
      // The job id is tagged on the span so a trace can be matched to the BigQuery job.
      final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(bigqueryConfig, executableQuery);
      span.setAttribute("bigquery-job-id", jobInfo.getJobId().toString());
      // executeJob returns once the job is submitted, so this scope only covers submission and not
      // the wait.
      executeJob(jobInfo);
    }
  }

  private void executeJob(JobInfo jobInfo) {
    // The execution span is created inside the async supplier on another thread and read in the
    // callback, hence the atomic holders. spanStarted stays false if the future fails before the
    // supplier runs, for example on an early timeout or cancellation.
    final AtomicReference<Span> jobExecutionSpan = new AtomicReference<>();
    final AtomicBoolean spanStarted = new AtomicBoolean(false);
    // Job creation runs synchronously on the computing thread, so a failure here propagates out of
    // computeSafely instead of through the future.
    final Job queryJob = bigqueryConfig.getBigquery().create(jobInfo);
    final CompletableFuture<TableId> jobExecutionFuture =
        CompletableFuture.supplyAsync(
            () -> {
              jobExecutionSpan.set(
                  ObservabilityUtil.buildSpanNotStarted(span, "Bigquery job Execution")
                      .setAttribute("bigquery-job-id", jobInfo.getJobId().toString())
                      .startSpan());
              spanStarted.set(true);
              try (final Scope scope = jobExecutionSpan.get().makeCurrent()) {
                return new BigqueryJobExecution(queryJob).call();
              } catch (final Exception e) {
                throw new IxdaRoRuntimeException(ERROR_MESSAGE + executableQuery, e);
              }
            },
            BigqueryQueryUtil.SQL_EXECUTOR_SERVICE);
    // A null timeout means the future waits without limit.
    final Duration timeout = executableQuery.getTimeout();
    if (timeout != null) {
      // On expiry the future fails with a TimeoutException, which processThrowable turns into the
      // timeout message.
      jobExecutionFuture.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
    getInterruptor()
        .registerCallbackOnInterruption(
            () -> {
              // A job whose future already completed normally is left alone. A pending or failed
              // one is cancelled on BigQuery. Cancelling the future then makes the callback below
              // run with an exception.
              if (!jobExecutionFuture.isDone() || jobExecutionFuture.isCompletedExceptionally()) {
                queryJob.cancel();
                jobExecutionFuture.cancel(false);
              }
            });
    jobExecutionFuture.whenComplete(
        (result, exception) -> {
          // Tagging happens before branching, so both success and failure spans carry the job
          // status and statistics.
          tagSafely(jobExecutionSpan.get(), queryJob);
          try {
            if (exception == null) {
              // The response is stored before completeInPool runs, so getRawResult sees it in
              // onRegularCompletion.
              this.response = result;
              jobExecutionSpan.get().end();
            } else {
              LOGGER.log(
                  Level.SEVERE,
                  () ->
                      "Exception executing query : query="
                          + executableQuery
                          + " exception="
                          + ExceptionUtils.getStackTrace(exception));
              // A TimeoutException becomes a new TimeoutException carrying the timeout message.
              // Any other throwable, such as a CompletionException wrapping the supplier's
              // IxdaRoRuntimeException, is wrapped again with ERROR_MESSAGE and the query.
              final Exception processedException = processThrowable(exception);
              if (spanStarted.get()) {
                jobExecutionSpan.get().recordException(processedException).end();
              }
              // The failure is reported through the interruptor rather than thrown, since an
              // exception thrown inside whenComplete would not reach this task.
              this.getInterruptor().interrupt(processedException);
            }
          } catch (final Exception surException) {
            // ensures pending counter is decremented in every case
            handleSurException(result, exception, surException);
          }
          // This sits outside the try, so it runs after success, failure or a handler error, and
          // the pending count raised in computeSafely is always released.
          QfsConcurrency.completeInPool(BigqueryQueryUtil.THREAD_POOL, this);
        });
  }

  /**
   * On the success path the handler error is only logged. On the failure path the original,
   * unprocessed throwable is passed to the interruptor, because processing or reporting it may be
   * what failed.
   */
  private void handleSurException(
      TableId result, @Nullable Throwable exception, Exception surException) {
    if (exception == null) {
      LOGGER.log(
          Level.SEVERE,
          () ->
              "Exception completing with result : result= "
                  + result
                  + " exception= "
                  + ExceptionUtils.getStackTrace(surException));
    } else {
      LOGGER.log(
          Level.SEVERE,
          () ->
              "Exception handling exception : handledException= "
                  + ExceptionUtils.getStackTrace(exception)
                  + " exception= "
                  + ExceptionUtils.getStackTrace(surException));
      this.getInterruptor().interrupt(exception);
    }
  }

  /**
   * Any exception from reading job status or statistics is logged at WARNING and swallowed, so
   * span tagging never stops the completion callback.
   */
  private static void tagSafely(Span jobExecutionSpan, Job queryJob) {
    try {
      jobExecutionSpan.setAttribute("bigquery-job-status", queryJob.getStatus().toString());
      jobExecutionSpan.setAttribute(
          "bigquery-job-statistics", queryJob.getStatistics().toString());
    } catch (final Exception exception) {
      LOGGER.log(
          Level.WARNING,
          () ->
              "Exception when filling span tags : exception="
                  + ExceptionUtils.getStackTrace(exception));
    }
  }

  /**
   * Returns the table holding the query results, or null if not completed.
   *
   * @return the table holding the query results, or null if not completed.
   */
  @Override
  public TableId getRawResult() {
    // Null until the job callback stores a result, and it stays null if the job failed.
    return this.response;
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // The consumer runs inside the task span's scope so its work is attributed to this query; the
    // span is ended only after it returns.
    super.onRegularCompletion(caller);
    if (this.regularCompletion != null) {
      try (final Scope scope = this.span.makeCurrent()) {
        this.regularCompletion.accept(this.getRawResult());
      }
    }
    if (this.span != null) {
      this.span.end();
    }
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, final CountedCompleter<?> caller) {
    // The span is null if the task failed before computeSafely assigned it.
    if (this.span != null) {
      this.span.recordException(ex).end();
    }
    if (this.exceptionalCompletion != null) {
      this.exceptionalCompletion.accept(ex);
    }
    // Returning true lets CountedCompleter propagate the exception to this task's completer.
    return true;
  }

  private Exception processThrowable(final Throwable ex) {
    // Only a bare TimeoutException is matched, which is how orTimeout fails the future;
    // DatabaseQueryUtil builds the message from the configured timeout, the query and the "N/A"
    // argument.
    if (ex instanceof TimeoutException) {
      Duration timeout = executableQuery.getTimeout();
      final String message =
          DatabaseQueryUtil.getQueryTimeoutMessage(timeout, executableQuery, "N/A");
      return new TimeoutException(message);
    } else {
      return new IxdaRoRuntimeException(ERROR_MESSAGE + executableQuery, ex);
    }
  }
}
