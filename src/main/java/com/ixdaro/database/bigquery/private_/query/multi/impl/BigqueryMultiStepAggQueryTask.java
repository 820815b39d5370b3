/*
 * Runs a two-phase aggregate query as a cancellable counted completer. computeSafely resolves the
 * clustering fields to split on, builds a distinct pre-query over them and runs it as a child
 * task; when its result table is ready, processPreQueryResult reads one tuple per row and turns
 * each tuple into a filtered sub-query run as another child task. Every sub-task writes into the
 * shared acceptor through an UncompletingPartitionedAggregateAcceptor, and the acceptor itself is
 * completed or failed only in this task's completion hooks, which also end the span opened in
 * computeSafely.
 */
package com.ixdaro.database.bigquery.private_.query.multi.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryAggregatedQueryTask;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryTask;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlUtil;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.UncompletingPartitionedAggregateAcceptor;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.util.impl.StreamUtil;
import com.google.cloud.bigquery.TableId;
import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.qfs.store.query.ICursor;
import com.qfs.store.record.IRecordReader;
import com.qfs.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class BigqueryMultiStepAggQueryTask extends CancellableCountedCompleterWithChildren<Void> {

	private static final Logger LOGGER = Logger.getLogger(BigqueryMultiStepAggQueryTask.class.getName());

	private static final long serialVersionUID = 600L;
	private final transient AggregateRunnableQuery initialRunnableQuery;
	private final transient BigqueryDataVersion version;
	private final transient IPartitionedAggregateResultAcceptor acceptor;

	/**
	 * Stays null until computeSafely builds it, so both completion hooks check for null before
	 * ending it.
	 */
	private transient Span span;
	/**
	 * Assigned in computeSafely before the pre-query is submitted and read later from the
	 * pre-query result callback, so that order must be kept.
	 */
	private transient List<FieldPath> splitFieldPaths;
	private transient ComputedQueryWithNamedParameters computedPreQuery;

	/**
	 * Builds a new {@link BigqueryMultiStepAggQueryTask}.
	 *
	 * @param parent               the parent task
	 * @param initialRunnableQuery the initial query to run
	 * @param version              the version to use
	 * @param acceptor             the acceptor to use
	 */
	public BigqueryMultiStepAggQueryTask(
			final CountedCompleter<?> parent,
			final AggregateRunnableQuery initialRunnableQuery,
			final BigqueryDataVersion version,
			final IPartitionedAggregateResultAcceptor acceptor
	) {
		super(parent);
		this.initialRunnableQuery = initialRunnableQuery;
		this.version = version;
		this.acceptor = acceptor;
	}

	@Override
	protected void computeSafely() {
		span = ObservabilityUtil.buildSpanNotStarted(
					parentSpan,
					"DirectQuery multi-step aggregated query",
					this.initialRunnableQuery.getQuery().getQueryTags())
				.setAttribute("database", "bigquery")
				.setAttribute("dq-multi-step-aggregate-query", this.initialRunnableQuery.toString())
				.startSpan();
		LOGGER.fine(() -> "Executing query : " + this.initialRunnableQuery.describe());
		try (final Scope scope = span.makeCurrent()) {
			// to ensure that the task execution is in the right context
			splitFieldPaths = MultiStepQueryUtil.resolveClusteringFields(initialRunnableQuery.getQuery(), version);
			// Must come after the clustering fields are resolved, since the pre-query is built
			// from splitFieldPaths.
			computedPreQuery = computePreQuery();
			final ExecutableQueryWithNamedParameters sqlQuery = this.computedPreQuery.getQuery();
			span.setAttribute("sql-query", sqlQuery.getSql())
					.setAttribute("sql-query-params", sqlQuery.getParameters().toString());

			// On success the result table goes to processPreQueryResult; on failure the error goes
			// straight to the acceptor rather than through this task's sub-queries.
			final BigqueryQueryTask preQueryTask = BigqueryQueryUtil.prepareQueryTask(
					this,
					sqlQuery,
					version.getConfiguration(),
					this::processPreQueryResult,
					acceptor::completeExceptionally);

			// Registered as a child before it is started, so this task is tracking it by the time
			// it can finish.
			addChild(preQueryTask);
			BigqueryQueryUtil.runBigqueryTask(preQueryTask);
		}
	}

	private void processPreQueryResult(TableId tableId) {
		// Split the initial query along the pre-query tuples and run the resulting sub-queries
		final SpanBuilder resultProcessingSpan = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery result Processing");
		final List<BigqueryAggregatedQueryTask> queryPartTasks =
				ObservabilityUtil.supplyInSpan(
						resultProcessingSpan, () -> computeSubQueries(tableId)
								.stream()
								.map(this::createSubTask)
								.collect(Collectors.toUnmodifiableList()));

		// Inside the BigQuery pool the sub-tasks are forked from the current worker; from any
		// other thread they are submitted to that pool instead.
		if (BigqueryQueryUtil.inBigqueryPool()) {
			QfsConcurrency.smartForkAll(queryPartTasks);
		} else {
			queryPartTasks.forEach(BigqueryQueryUtil::submitBigqueryTask);
		}
	}

	private BigqueryAggregatedQueryTask createSubTask(final AggregateRunnableQuery subQuery) {
		// Makes this task's span current while the sub-task is built, so it is created under the
		// multi-step span rather than the result-processing span.
		try (final Scope scope = span.makeCurrent()) {
			final BigqueryAggregatedQueryTask task =
					new BigqueryAggregatedQueryTask(
							this,
							subQuery,
							version,
							new UncompletingPartitionedAggregateAcceptor(acceptor));
			addChild(task);
			return task;
		}
	}

	private List<AggregateRunnableQuery> computeSubQueries(final TableId resultTableId) {
		final List<List<Object>> slicingTuples = readSlicingTuples(resultTableId);
		return MultiStepQueryUtil.computeSubQueries(
				version.getConfiguration().getSettings(),
				initialRunnableQuery,
				splitFieldPaths,
				slicingTuples);
	}

	/**
	 * Each cursor row becomes the list of its values, one list per distinct combination of
	 * split-field values; the cursor is closed when the list is built.
	 */
	private List<List<Object>> readSlicingTuples(final TableId resultTableId) {
		try (final ICursor cursor = BigqueryQueryUtil.createCursorFromTable(
				version.getConfiguration().getBigquery(),
				computedPreQuery.getResultModel(),
				resultTableId,
				false)) {
			return StreamUtil.toStream(cursor)
					.map(IRecordReader::toList)
					.toList();
		}
	}

	private ComputedQueryWithNamedParameters computePreQuery() {
		final DistinctRunnableQuery runnableQuery = MultiStepQueryUtil.preparePreQuery(
				version,
				initialRunnableQuery,
				splitFieldPaths);
		return BigquerySqlUtil.compute(version, runnableQuery.toUnifiedApiQuery());
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The acceptor is completed only here, after the superclass handling, and not by any
		// sub-task.
		super.onRegularCompletion(caller);
		acceptor.complete();
		if (span != null) {
			span.end();
		}
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// Failing the acceptor first means a consumer sees the error even if ending the span
		// fails.
		acceptor.completeExceptionally(ex);
		if (span != null) {
			span.recordException(ex)
					.end();
		}
		return super.onExceptionalCompletion(ex, caller);
	}
}
