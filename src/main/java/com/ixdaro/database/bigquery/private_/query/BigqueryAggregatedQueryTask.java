/*
 * Runs an aggregate query on BigQuery, then reads the result table in parallel through the Storage
 * Read API and feeds the rows to an acceptor. computeSafely translates the query to SQL, builds a
 * read client and starts a child query task; that task's success callback, processResult, receives
 * the result table, opens a read session, splits its streams up to a target count, and forks one
 * download task per stream. Download tasks report batch statistics into a shared collector, which
 * regular completion summarizes for the log and the span. Both completion handlers complete the
 * acceptor, close the read client and end the span.
 */
package com.ixdaro.database.bigquery.private_.query;

import static com.ixdaro.database.commons.internal.observability.CountedObject.BATCH;
import static com.ixdaro.database.commons.internal.observability.CountedObject.ROW;
import static com.ixdaro.database.commons.internal.observability.CountedObject.STREAM;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryDownloadSingleStreamTask.BatchStats;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.observability.DataSize;
import com.ixdaro.database.commons.internal.observability.ObjectCount;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamRequest;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamResponse;
import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.qfs.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * The Big Query task for aggregate query over all partitions' data (columns/tables).
 *
 * <p>The task focuses on running the aggregate query and making the result available on the acceptor.</p>
 */
public class BigqueryAggregatedQueryTask extends CancellableCountedCompleterWithChildren<Void> {
  private static final Logger LOGGER = Logger.getLogger(BigqueryAggregatedQueryTask.class.getName());
  /**
   * Rows per chunk when deriving the target stream count; with this value a 4500-row result
   * targets 5 streams, before the thread cap applies.
   */
  private static final BigInteger READ_CHUNK_ROW_COUNT = BigInteger.valueOf(1000L);
  /**
   * Caps the target stream count and is also passed when building the read-session request.
   */
  private static final int NUM_THREADS = BigqueryQueryUtil.THREAD_POOL.getParallelism();
  /**
   * Each split request asks the service to cut a stream at half its rows, giving a primary and a
   * remainder stream.
   */
  private static final double SPLIT_FRACTION = 0.5d;

  /**
   * Fed by the download tasks, completed by both completion handlers, and also handed to the query
   * task as its failure handler.
   */
  private final transient IPartitionedAggregateResultAcceptor acceptor;
  private final transient AggregateRunnableQuery aggregateQuery;
  private final transient BigqueryDataVersion version;

  /**
   * One instance shared by every download task of this query, which report into it; it is only
   * read on regular completion.
   */
  private final transient BatchStatsCollector batchStatsCollector = new BatchStatsCollector();
  /**
   * Set in computeSafely and used later by processResult to open the session and streams;
   * closeReadClient sets it back to null.
   */
  private transient BigQueryReadClient readClient;
  /**
   * Set in computeSafely; createDownloadTask and getArrowConverter dereference it, so they only
   * work after that call.
   */
  private transient ComputedQueryWithNamedParameters computedQuery;
  /**
   * Stays null until computeSafely starts it, which is why both completion handlers check it
   * before use.
   */
  private transient Span span;

  /**
   * Creates the task.
   *
   * @param parent           The parent task.
   * @param aggregateQuery   The query to execute.
   * @param version          The version context (table/schema) used for the query.
   * @param acceptor         The acceptor receiving records extracted during Bigquery request execution.
   */
  public BigqueryAggregatedQueryTask(CountedCompleter<?> parent,
      AggregateRunnableQuery aggregateQuery,
      BigqueryDataVersion version,
      IPartitionedAggregateResultAcceptor acceptor) {
    super(parent);
    this.aggregateQuery = aggregateQuery;
    this.version = version;
    this.acceptor = acceptor;
  }

  @Override
  protected void computeSafely() {
    // Creating a span to contain all related and underlying spans (for each task).
    this.span = ObservabilityUtil.buildSpanNotStarted(
            parentSpan,
            "DirectQuery aggregated query",
            aggregateQuery.getQuery().getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("dq-aggregate-query", aggregateQuery.describe())
        .startSpan();

    LOGGER.fine(() -> "Executing query : " + aggregateQuery.describe());
    // Spans built while this scope is open, including those of the query task, get this span as
    // their current parent.
    try (final Scope scope = this.span.makeCurrent()) {
      // Translate the query into the SQL query to run on Bigquery.
      this.computedQuery = BigquerySqlUtil.compute(this.version, this.aggregateQuery.toUnifiedApiQuery());
      final var sqlQuery = this.computedQuery.getQuery();

      // Records the generated SQL and its bound parameters on the span for tracing.
      this.span.setAttribute("sql-query", sqlQuery.getSql())
          .setAttribute("sql-query-params", sqlQuery.getParameters().toString());

      // The client must exist before the query task runs, since the success callback reads the
      // result through it.
      this.readClient = BigqueryQueryUtil.buildBigqueryReadClient(
          this.version.getConfiguration().getBigquery());
      // On success the callback gets the TableId holding the query result; on failure the error
      // goes straight to the acceptor.
      final var queryTask = BigqueryQueryUtil.prepareQueryTask(
          this,
          sqlQuery,
          this.version.getConfiguration(),
          this::processResult,
          this.acceptor::completeExceptionally);
      // The query task is registered as a child before it starts; the download tasks are added the
      // same way in processResult.
      this.addChild(queryTask);
      BigqueryQueryUtil.runBigqueryTask(queryTask);
    }
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // The acceptor is completed only after the parent class has handled the completion.
    super.onRegularCompletion(caller);
    this.acceptor.complete();
    this.closeReadClient();
    // The message is built through a supplier, so the statistics are only computed when fine
    // logging is enabled.
    LOGGER.fine(() -> "Query statistics : " + DetailedStatistics.of(this.batchStatsCollector.getStreamStats()).toString());
    if (this.span != null) {
      this.span.setAttribute(
              "bigquery-stream-statistics",
              DetailedStatistics.of(
                      this.batchStatsCollector.getStreamStats()).toString()
          )
          .end();
    }
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // The acceptor learns of the failure before the client is closed and the span ends.
    this.acceptor.completeExceptionally(ex);
    this.closeReadClient();
    if (this.span != null) {
      this.span.recordException(ex).end();
    }
    return super.onExceptionalCompletion(ex, caller);
  }

  /**
   * Called from both completion handlers; a null or already shut-down client is skipped, and the
   * field is cleared in every case.
   */
  private void closeReadClient() {
    if (null != this.readClient && !this.readClient.isShutdown()) {
      this.readClient.close();
    }
    this.readClient = null;
  }

  /**
   * Processes the successful result of a big query as parallel tasks.
   *
   * @param tableId The table holding the query result.
   */
  private void processResult(final TableId tableId) {
    // Creating a span for Bigquery result processing.
    final Span resultProcessingSpan = ObservabilityUtil.buildSpanNotStarted(
            Span.current(),
            "Bigquery result Processing")
        .startSpan();
    // The result-processing span is ended once the tasks exist, so it covers session and stream
    // setup but not the downloads.
    try (final Scope scope = resultProcessingSpan.makeCurrent()) {
      final List<BigqueryDownloadSingleStreamTask> downloadTasks = this.createTasks(tableId);
      // Ending result processing (span) scope
      resultProcessingSpan.end();

      // Every download task is added as a child before any is forked.
      downloadTasks.forEach(this::addChild);
      QfsConcurrency.forkAll(downloadTasks);
    }
  }

  /**
   * Creates one download task per read stream of the result table.
   *
   * @param tableId Table reference containing the query's result.
   */
  private List<BigqueryDownloadSingleStreamTask> createTasks(final TableId tableId) {
    // A null table means the callback ran without a result, which is rejected with
    // IllegalStateException.
    if (null != tableId) {
      final var session = this.resolveReadSession(tableId, this.readClient);
      final var streams = this.resolveServerStreams(this.readClient, session, tableId);
      return streams.stream()
          .map(stream -> this.createDownloadTask(session, stream))
          .collect(Collectors.toUnmodifiableList());
    }
    throw new IllegalStateException("Cannot handle the query result before receiving it.");
  }

  private List<ServerStream<ReadRowsResponse>> resolveServerStreams(
      final BigQueryReadClient client, final ReadSession session, final TableId tableId) {
    // The row count comes from the result table's metadata, fetched through the configured
    // BigQuery client.
    final var table = this.version.getConfiguration().getBigquery().getTable(tableId);
    final var rowCount = table.getNumRows();
    final var targetStreamCount = resolveTargetStreamCount(
        rowCount, READ_CHUNK_ROW_COUNT, NUM_THREADS);
    // The session may hold fewer streams than the target, which is why splitting follows.
    var readStreams = session.getStreamsList();
    readStreams = this.splitStreams(client, readStreams, targetStreamCount);
    return this.resolveStreams(client, readStreams);
  }

  /**
   * Computes the number of streams to read the rows with, from the number of row chunks,
   * bounded by 1 and {@code numThreads}.
   */
  static int resolveTargetStreamCount(
      final BigInteger rowCount, final BigInteger chunkRowCount, final int numThreads) {
    // Worked example with a chunk of 1000 rows and 8 threads: 20000 rows gives 8 (capped), 4500
    // rows gives 5 (quotient 4 plus one for the remainder 500), and 1999 rows gives 2. The cap is
    // checked first, so intValue() below only sees a quotient under numThreads.
    final BigInteger[] result = rowCount.divideAndRemainder(chunkRowCount);
    final BigInteger quotient = result[0];
    if (quotient.compareTo(BigInteger.valueOf(numThreads)) >= 0) {
      return numThreads;
    }
    // A quotient of 0 gives one stream, so up to 999 rows are read through a single stream.
    if (quotient.compareTo(BigInteger.ONE) < 0) {
      return 1;
    }
    final BigInteger remainder = result[1];
    if (remainder.signum() == 0) {
      return quotient.intValue();
    }
    return quotient.intValue() + 1;
  }

  private List<ReadStream> splitStreams(
      final BigQueryReadClient client,
      final List<ReadStream> readStreams,
      final int targetStreamCount) {
    // Each split turns one stream into two, so the gap shrinks by one per split, and each original
    // stream is split at most once: 3 streams with target 5 splits the first two and gives 5,
    // while 2 streams with target 8 only reach 4.
    int streamGap = targetStreamCount - readStreams.size();
    // An empty stream list also passes through here: its gap equals the target, but the loop finds
    // nothing to split and an empty list is returned.
    if (streamGap <= 0) {
      return readStreams;
    }
    List<ReadStream> splitStreams = new ArrayList<>(targetStreamCount);
    final var readStreamIt = readStreams.iterator();
    for (; streamGap > 0 && readStreamIt.hasNext(); streamGap--) {
      final var readStream = readStreamIt.next();
      final var splitStream = this.splitStream(client, readStream);
      splitStreams.addAll(splitStream);
    }
    // Streams beyond the gap are appended unsplit, after the split ones, keeping their order.
    while (readStreamIt.hasNext()) {
      splitStreams.add(readStreamIt.next());
    }
    return splitStreams;
  }

  private List<ReadStream> splitStream(
      final BigQueryReadClient client, final ReadStream streamToSplit) {
    final SplitReadStreamRequest splitRequest = SplitReadStreamRequest.newBuilder()
        .setName(streamToSplit.getName())
        .setFraction(SPLIT_FRACTION)
        .build();
    final SplitReadStreamResponse splitResponse = client.splitReadStream(splitRequest);

    // The primary stream comes first, then the remainder, both replacing the original stream.
    return List.of(splitResponse.getPrimaryStream(), splitResponse.getRemainderStream());
  }

  /**
   * Each download task gets its own converter from getArrowConverter but shares the acceptor, the
   * stats collector and this task as parent.
   */
  BigqueryDownloadSingleStreamTask createDownloadTask(
      final ReadSession session, final ServerStream<ReadRowsResponse> stream) {
    return new BigqueryDownloadSingleStreamTask(
        this.computedQuery.getQuery(),
        stream,
        this.acceptor,
        this,
        session.getArrowSchema(),
        this.getArrowConverter(),
        this.batchStatsCollector);
  }

  private ArrowToAggregateQueryResultConverter getArrowConverter() {
    // The converter is built from the result model of the computed SQL, the query's chunk size,
    // its size tracker, and the partitioning's partition-id function.
    return new ArrowToAggregateQueryResultConverter(
        this.computedQuery.getResultModel(),
        this.aggregateQuery.getQuery().getChunkSize(),
        this.aggregateQuery.getSizeTracker(),
        this.aggregateQuery.getQuery().getPartitioning()::getPartitionId);
  }

  /**
   * Resolves the {@link ReadStream}s into {@link ServerStream}s and filters out any {@code null} stream.
   *
   * @param client      The read-client used to resolve the streams.
   * @param readStreams The {@link ReadStream} to resolve.
   * @return The resolved streams, without any {@code null} element.
   */
  private List<ServerStream<ReadRowsResponse>> resolveStreams(
      final BigQueryReadClient client, final List<ReadStream> readStreams) {
    // A null from resolveStream would be dropped here, so the list holds only opened streams.
    return readStreams.stream()
        .map(rs -> this.resolveStream(client, rs))
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableList());
  }

  private ServerStream<ReadRowsResponse> resolveStream(
      final BigQueryReadClient client, final ReadStream readStream) {
    final String streamName = readStream.getName();
    // No offset is set, so the protobuf default of zero makes each call read its stream from the
    // start.
    final ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder()
        .setReadStream(streamName)
        .build();
    return client.readRowsCallable().call(readRowsRequest);
  }

  private ReadSession resolveReadSession(final TableId table, final BigQueryReadClient client) {
    // The session is created over the result table, with the pool parallelism passed in when
    // building the request.
    final var readSessionRequest = BigqueryQueryUtil.getCreateReadSessionRequest(table, NUM_THREADS);
    return client.createReadSession(readSessionRequest);
  }

  /**
   * Collects the {@link BatchStats} of each stream to allow statistics calculation.
   */
  static class BatchStatsCollector {
    /**
     * Download tasks report from their own threads, so a concurrent queue holds one collection per
     * report call.
     */
    private final ConcurrentLinkedQueue<Collection<BatchStats>> streamStats = new ConcurrentLinkedQueue<>();

    public void report(final Collection<BatchStats> batchStats) {
      this.streamStats.add(batchStats);
    }

    public ConcurrentLinkedQueue<Collection<BatchStats>> getStreamStats() {
      // Returns the live queue, not a copy, so it also reflects later reports.
      return this.streamStats;
    }
  }

  @Builder
  private static class DetailedStatistics {
    private final ObjectCount streamCount;
    private final ObjectCount batchCount;
    private final ObjectCount totalRowCount;
    private final ObjectCount averageRowCountPerStream;
    private final ObjectCount maxRowCountPerStream;
    private final ObjectCount averageRowCountPerBatch;
    private final ObjectCount maxRowCountPerBatch;
    private final DataSize totalSizeInByte;
    private final DataSize averageSizePerStream;
    private final DataSize maxSizePerStream;
    private final DataSize averageSizePerBatch;
    private final DataSize maxSizePerBatch;

    private static DetailedStatistics of(
        final Collection<Collection<BatchStats>> allStreamStats) {
      // Sums rows per reported collection; its count is the number of streams that reported.
      final LongSummaryStatistics rowCountStreamStats = allStreamStats.stream()
          .mapToLong(s -> s.stream().mapToLong(BatchStats::getRowCount).sum())
          .summaryStatistics();
      // Flattens all collections, so count, average and max are per batch rather than per stream.
      final LongSummaryStatistics rowCountBatchStats = allStreamStats.stream()
          .flatMap(Collection::stream)
          .mapToLong(BatchStats::getRowCount).summaryStatistics();
      // Sums serialized bytes per stream, like the row sums above.
      final LongSummaryStatistics sizeStreamStats = allStreamStats.stream()
          .mapToLong(s -> s.stream().mapToLong(BatchStats::getSerializedSizeInBytes).sum())
          .summaryStatistics();
      final LongSummaryStatistics sizeBatchStats = allStreamStats.stream()
          .flatMap(Collection::stream)
          .mapToLong(BatchStats::getSerializedSizeInBytes).summaryStatistics();
      // With no reports, LongSummaryStatistics gives 0 for sums and averages and Long.MIN_VALUE
      // for maxima, and these values appear as they are.
      return DetailedStatistics.builder()
          .streamCount(new ObjectCount(STREAM, rowCountStreamStats.getCount()))
          .batchCount(new ObjectCount(BATCH, rowCountBatchStats.getCount()))
          .totalRowCount(new ObjectCount(ROW, rowCountStreamStats.getSum()))
          .averageRowCountPerStream(new ObjectCount(ROW, (long) rowCountStreamStats.getAverage()))
          .maxRowCountPerStream(new ObjectCount(ROW, rowCountStreamStats.getMax()))
          .averageRowCountPerBatch(new ObjectCount(ROW, (long) rowCountBatchStats.getAverage()))
          .maxRowCountPerBatch(new ObjectCount(ROW, rowCountBatchStats.getMax()))
          .totalSizeInByte(new DataSize(sizeStreamStats.getSum()))
          .averageSizePerStream(new DataSize((long) sizeStreamStats.getAverage()))
          .maxSizePerStream(new DataSize(sizeStreamStats.getMax()))
          .averageSizePerBatch(new DataSize((long) sizeBatchStats.getAverage()))
          .maxSizePerBatch(new DataSize(sizeBatchStats.getMax()))
          .build();
    }

    @Override
    public String toString() {
      // Lists every field in declaration order, each rendered by its own ObjectCount or DataSize
      // string form.
      return "streamCount=" + streamCount
          + ", batchCount=" + batchCount
          + ", totalRowCount=" + totalRowCount
          + ", averageRowCountPerStream=" + averageRowCountPerStream
          + ", maxRowCountPerStream=" + maxRowCountPerStream
          + ", averageRowCountPerBatch=" + averageRowCountPerBatch
          + ", maxRowCountPerBatch=" + maxRowCountPerBatch
          + ", totalSizeInByte=" + totalSizeInByte
          + ", averageSizePerStream=" + averageSizePerStream
          + ", maxSizePerStream=" + maxSizePerStream
          + ", averageSizePerBatch=" + averageSizePerBatch
          + ", maxSizePerBatch=" + maxSizePerBatch;
    }
  }
}
