package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.multi.impl.BigqueryMultiStepAggQueryCompletionRunner;
import com.ixdaro.database.commons.internal.query.AHasAggregatedRunnableQuery;
import com.ixdaro.database.commons.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/**
 * Implementation of a {@link IAggregateQueryBuilder.IAggregateQueryRunner}
 * for bigquery.
 */
public class BigqueryAggregateQueryRunner extends AHasAggregatedRunnableQuery {

	/**
	 * Bigquery data version against which the query is to be executed
	 */
	private final BigqueryDataVersion version;

	/* ************************** */
	/* Construction and accessors */
	/* ************************** */

	/**
	 * Constructor.
	 *
	 * @param version the Bigquery data version against which the query is to be executed
	 * @param query the query to be run
	 * @param operands the additional query operands used to run the query
	 */
	public BigqueryAggregateQueryRunner(BigqueryDataVersion version, AggregateQuery query, Map<String, Object> operands) {
		super(query, operands);
		this.version = version;
		// Checked at construction, so a query with a field that has no dictionary fails before any
		// SQL is generated or run.
		checkAllFieldsHaveDictionary(query, version.getEntityResolver());
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor) {
		// A direct call runs without a timeout. A timeout is only set through withTimeout, which
		// calls the two-argument overload.
		return withAcceptor(resultAcceptor, null);
	}

	IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor, Duration timeout) {
		// Queries that the version cannot answer in one statement go to the multi-step runner.
		// Only the single-query path wraps the acceptor.
		return needMultipleQueries()
			? multiStepQueryWithAcceptor(resultAcceptor, timeout)
			: singleQueryWithAcceptor(resultAcceptor, timeout);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(final Duration duration) {
		// The wrapper keeps a reference to this runner and calls back the package-private
		// withAcceptor overload with its duration.
		return new BigqueryAggregateRunnableQueryWithTimeout(this, duration);
	}

	/* ************************** */
	/* Compute query methods      */
	/* ************************** */

	/**
	 * TESTS
	 *
	 * @param timeout eventual query timeout
	 * @return query processed by {@link #version} and its parameters
	 */
	public ComputedQueryWithNamedParameters extractSqlForTest(@Nullable final Duration timeout) {
		// Uses the same query, operands and timeout as a real run, so the SQL matches what would
		// be executed.
		final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(query, operands, timeout);
		return BigquerySqlUtil.compute(version, apiQuery);
	}

	/* *************************** */
	/* Compute metadata methods    */
	/* *************************** */

	@Override
	protected AggregateQueryResultMetadata getResultMetadata() {
		return buildMetadata(query, version);
	}

	private static AggregateQueryResultMetadata buildMetadata(AggregateQuery query, BigqueryDataVersion version) {
		return new AggregateQueryResultMetadata(
			query.getAggregations(),
			IDictionaryResolver.resolveDictionaries(query, DictionaryResolverUtil.fromVersion(version)),
			IDictionaryResolver.resolveCoordinates(version.getEntityResolver(), query.getBaseTable(), query.getGroupByFields())
		);
	}

	/* ****************** */
	/* Query build method */
	/* ****************** */

	private BigqueryAggregatedQueryCompletionRunner singleQueryWithAcceptor(
		IPartitionedAggregateResultAcceptor resultAcceptor,
		@Nullable final Duration timeout
	) {
		return new BigqueryAggregatedQueryCompletionRunner(
			version,
			buildRunnableQuery(timeout),
			wrapAcceptorIfNecessary(resultAcceptor)
		);
	}

	private BigqueryMultiStepAggQueryCompletionRunner multiStepQueryWithAcceptor(
			final IPartitionedAggregateResultAcceptor resultAcceptor,
			@Nullable final Duration timeout
	) {
		return new BigqueryMultiStepAggQueryCompletionRunner(
			version,
			buildRunnableQuery(timeout),
			resultAcceptor
		);
	}

	private AggregateRunnableQuery buildRunnableQuery(final Duration timeout) {
		// A null timeout is passed through as is. The query is marked as feeding according to its
		// tags.
		return new AggregateRunnableQuery(
			query,
			operands,
			timeout,
			sizeTracker,
			QueryUtil.isFeeding(query.getQueryTags())
		);
	}

	/**
	 * @return a boolean indicating whether the query must be run as multiple queries.
	 */
	protected boolean needMultipleQueries() {
		return MultiStepQueryUtil.needMultipleQueries(version, query);
	}
}
