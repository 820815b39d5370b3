/*
 * Reads one BigQuery Storage read stream of Arrow record batches as a cancellable
 * counted-completer task. Each batch goes to the shared converter, and the partitioned aggregate
 * results it produces are passed to the acceptor. The work runs inside its own tracing span, which
 * is ended on both regular and exceptional completion. Per-batch row counts and serialized sizes
 * are gathered and reported to the stats collector once the whole stream is read. Interrupting the
 * task cancels the server stream through the executor service, and interruption is checked before
 * each batch's rows are processed.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.arrow.ArrowReaderWithConsumer;
import com.ixdaro.database.bigquery.private_.arrow.ArrowRowReader;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleter;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.ArrayList;
import java.util.concurrent.CountedCompleter;

import lombok.Value;

public class BigqueryDownloadSingleStreamTask extends CancellableCountedCompleter<Void> {

  private static final long serialVersionUID = 20200322L;

  private final transient ExecutableQueryWithNamedParameters executableQuery;
  private final transient ServerStream<ReadRowsResponse> stream;
  private final ArrowSchema arrowSchema;
  private final transient IPartitionedAggregateResultAcceptor acceptor;
  private final transient ArrowToAggregateQueryResultConverter arrowConverter;
  private final transient BigqueryAggregatedQueryTask.BatchStatsCollector batchStatsCollector;
  /**
   * Set only in computeSafely, so it is null if the task completes without computing; both
   * completion handlers check for that.
   */
  private transient Span span;

  public BigqueryDownloadSingleStreamTask(
      final ExecutableQueryWithNamedParameters executableQuery,
      final ServerStream<ReadRowsResponse> stream,
      final IPartitionedAggregateResultAcceptor acceptor,
      final CountedCompleter<?> completer,
      final ArrowSchema arrowSchema,
      final ArrowToAggregateQueryResultConverter arrowConverter,
      final BigqueryAggregatedQueryTask.BatchStatsCollector batchStatsCollector) {
    super(completer);
    this.executableQuery = executableQuery;
    this.stream = stream;
    this.acceptor = acceptor;
    this.arrowSchema = arrowSchema;
    this.arrowConverter = arrowConverter;
    this.batchStatsCollector = batchStatsCollector;
    // The callback is registered at construction, so an interruption at any point in the task's
    // life triggers the stream cancellation.
    this.interruptor.registerCallbackOnInterruption(this::createStopDownloadCallback);
  }

  @Override
  protected void computeSafely() {
    // The span's parent is the parentSpan held by the superclass, not the span current on the
    // executing thread.
    this.span = ObservabilityUtil
        .buildSpanNotStarted(this.parentSpan, "Arrow stream reading")
        .setAttribute("sql-query", this.executableQuery.getSql())
        .setAttribute("sql-query-params",
            this.executableQuery.getParameters().toString())
        .startSpan();
    try (final Scope scope = this.span.makeCurrent()) {
      doComputeSafely();
    }
  }

  private void doComputeSafely() {
    final var batchStats = new ArrayList<BatchStats>();
    try (final ArrowRowReader reader = new ArrowReaderWithConsumer(
        this.arrowConverter::appendArrowBatch,
        this.arrowSchema)) {
      // Iterating the ServerStream pulls responses from the server one at a time.
      for (final var response : this.stream) {
        // Handle interruption before processing the rows of the ArrowRecordBatch.
        this.interruptor.checkInterruption();

        // Stats are recorded before the rows are processed, so the batch that fails is still
        // counted in the list, though the list is then not reported.
        batchStats.add(new BatchStats(
            response.getRowCount(),
            response.getSerializedSize()));
        reader.processRows(response.getArrowRecordBatch());
        // After each batch, the converter's per-partition results are pushed to the acceptor
        // before the next response is read.
        this.arrowConverter.getAggregateQueryResultByPartition().forEach(acceptor::onResult);
      }
      // The report is made only after the stream is fully consumed; any failure skips it.
      batchStatsCollector.report(batchStats);
    } catch (final Exception exception) {
      // Any failure, including the one raised by checkInterruption, is rethrown wrapped together
      // with the executable query.
      throw QueryExceptionUtil.wrapResultProcessingException(executableQuery, exception);
    }
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    if (this.span != null) {
      this.span.end();
    }
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    if (this.span != null) {
      this.span.recordException(ex).end();
    }
    return super.onExceptionalCompletion(ex, caller);
  }

  private void createStopDownloadCallback() {
    // The cancel is submitted to the executor instead of running inline, so it does not run on the
    // thread that raised the interruption.
    BigqueryQueryUtil.SQL_EXECUTOR_SERVICE.submit(this.stream::cancel);
  }

  @Value
  static class BatchStats {
    long rowCount;
    int serializedSizeInBytes;
  }
}
