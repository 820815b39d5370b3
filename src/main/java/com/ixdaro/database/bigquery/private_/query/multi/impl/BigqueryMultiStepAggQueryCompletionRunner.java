package com.ixdaro.database.bigquery.private_.query.multi.impl;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.qfs.concurrent.ICompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * Bigquery implementation of a multi-step aggregate query.
 * <p>
 * This runner does basically two steps :
 * <ol>
 *     <li>Runs a DISTINCT query to get the list of tuples of the clustering fields being split
 *     on.</li>
 *     <li>Runs a list of aggregate queries, each applying a filter according to the slicing defined
 *     by one of the tuples from the previous query, and sends the results to the acceptor.</li>
 * </ol>
 */
public class BigqueryMultiStepAggQueryCompletionRunner implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {
	private final BigqueryDataVersion version;
	private final AggregateRunnableQuery initialRunnableQuery;
	private final IPartitionedAggregateResultAcceptor acceptor;

	@Override
	public ICompletionSync run() {
		// Blocks the caller until the task completes. The utility supplies the parent completer
		// passed to createQueryTask and submits the task to the Bigquery pool.
		return DatabaseQueryUtil.runQueryInThreadAndBlock(this::createQueryTask, BigqueryQueryUtil::submitBigqueryTask);
	}

	@Override
	public void runAsync(CountedCompleter<?> parentCompleter) {
		final BigqueryMultiStepAggQueryTask queryTask = createQueryTask(parentCompleter);
		// The pending count is raised before submitting, so the parent cannot complete while the
		// task is still queued or running. The task, built with the parent as its completer,
		// releases this count when it finishes.
		parentCompleter.addToPendingCount(1);
		BigqueryQueryUtil.submitBigqueryTask(queryTask);
	}

	private BigqueryMultiStepAggQueryTask createQueryTask(final CountedCompleter<?> parent) {
		// A new task is built per run, so one runner can be run more than once.
		return new BigqueryMultiStepAggQueryTask(parent, initialRunnableQuery, version, acceptor);
	}

	/**
	 * Builds a new {@link BigqueryMultiStepAggQueryCompletionRunner}.
	 *
	 * @param version              the version to use
	 * @param initialRunnableQuery the pre-built initial query to run
	 * @param acceptor             the acceptor to use
	 */
	public BigqueryMultiStepAggQueryCompletionRunner(
			final BigqueryDataVersion version,
			final AggregateRunnableQuery initialRunnableQuery,
			final IPartitionedAggregateResultAcceptor acceptor
	) {
		this.version = version;
		this.initialRunnableQuery = initialRunnableQuery;
		this.acceptor = acceptor;
	}

}
