package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.qfs.concurrent.ICompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * Implementation of a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor}
 * for bigquery.
 *
 */
public class BigqueryAggregatedQueryCompletionRunner implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

	/**
	 * Bigquery version against which the query will be ran
	 */
	private final BigqueryDataVersion version;

	/**
	 * Runnable query wrapping the query and metadata information
	 */
	private final AggregateRunnableQuery runnableQuery;

	/**
	 * Result acceptor
	 */
	private final IPartitionedAggregateResultAcceptor acceptor;

	/**
	 * Initialize a Completion Runner with a data version, a Query and an Acceptor
	 *
	 * @param version the bigquery version against which the query will be ran
	 * @param runnableQuery runnable query wrapping the query and metadata information
	 * @param acceptor the result acceptor
	 */
	public BigqueryAggregatedQueryCompletionRunner(
			final BigqueryDataVersion version,
			final AggregateRunnableQuery runnableQuery,
			final IPartitionedAggregateResultAcceptor acceptor
	) {
		this.version = version;
		this.runnableQuery = runnableQuery;
		this.acceptor = acceptor;
	}

	@Override
	public ICompletionSync run() {
		// Runs the query task on the BigQuery submission path and blocks the caller until it is
		// done.
		return DatabaseQueryUtil.runQueryInThreadAndBlock(
			this::createQueryTask,
			BigqueryQueryUtil::submitBigqueryTask
		);
	}

	@Override
	public void runAsync(final CountedCompleter<?> parentCompleter) {
		// The task is created with the parent so that its completion is reported to that
		// completer.
		BigqueryAggregatedQueryTask queryTask = createQueryTask(parentCompleter);
		// Raise the pending count before submitting. Otherwise the parent could complete while
		// this task is still queued or running.
		parentCompleter.addToPendingCount(1);
		BigqueryQueryUtil.submitBigqueryTask(queryTask);
	}

	BigqueryAggregatedQueryTask createQueryTask(final CountedCompleter<?> parent) {
		return new BigqueryAggregatedQueryTask(parent, runnableQuery, version, acceptor);
	}
}
