/*
 * Builds BigQuery SELECT queries by plugging BigQuery pieces into the shared ASqlSelectGenerator.
 * The join and condition compilers are created from the flavor's dialect, and the compiled SQL
 * fragment is packaged as a query with named parameters.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.SqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

/** {@link com.ixdaro.database.sql.internal.query.ISqlSelectGenerator} specific to Bigquery. */
public class BigquerySqlSelectGenerator
		extends ASqlSelectGenerator<ExecutableQueryWithNamedParameters> {

	public BigquerySqlSelectGenerator(
			final ISqlFlavor sqlFlavor,
			final SqlDatabaseEntityResolver entityResolver,
			final String baseTableName,
			final ITimeTravelInformation timeTravelInformation) {
		// Both compilers get the flavor's dialect, so quoting and parameter naming match the rest
		// of the query. The condition compiler also needs the base table name and the entity
		// resolver.
		super(
				sqlFlavor,
				new SqlJoinCompiler(sqlFlavor.sqlDialect()),
				new SqlConditionCompiler(sqlFlavor.sqlDialect(), baseTableName, entityResolver),
				timeTravelInformation);
	}

	@Override
	protected ExecutableQueryWithNamedParameters buildQuery(
			final SqlFragment sqlFragment,
			final Map<String, String> tags,
			@Nullable final Duration timeout) {
		// Named-parameter packaging matches the dialect's NAMED literal type; a positional form
		// would fail, because BigQuery's positionalParameterName throws.
		return ExecutableQueryWithNamedParameters.from(sqlDialect, sqlFragment, tags, timeout);
	}

}
