package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.commons.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.time.Duration;

/**
 * Extension of {@link BigqueryAggregateQueryRunner} with a timeout on query completion.
 */
public class BigqueryAggregateRunnableQueryWithTimeout
		extends AWithTimeoutHasAggregatedRunnableQuery<BigqueryAggregateQueryRunner> {

	/**
	 * Constructor for {@link BigqueryAggregateRunnableQueryWithTimeout}
	 *
	 * @param underlying the underlying {@link BigqueryAggregateQueryRunner}
	 * @param timeout the timeout before the query is stopped and an error is returned instead of a complete result.
	 */
	public BigqueryAggregateRunnableQueryWithTimeout(
			final BigqueryAggregateQueryRunner underlying,
			final Duration timeout
	) {
		super(underlying, timeout);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor) {
		// Calls the package-private overload so the timeout reaches the built runnable query. The
		// one-argument form would drop it.
		return underlying.withAcceptor(resultAcceptor, timeout);
	}
}
