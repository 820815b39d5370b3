/*
 * Builds the SQL for BigQuery aggregate tables by computing the aggregate query with
 * BigqueryQueryComputer, then writing each named parameter into the SQL text as a serialized
 * literal. The parent class drives these hooks, and table statements come from a
 * TableManagementSqlGenerator built for the configured SQL flavor.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.TableManagementSqlGenerator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL generator for creating aggregate tables in BigQuery.
 */
public class BigqueryAggregateTableSqlGenerator extends AAggregateTableSqlGenerator<BigqueryDataVersion, ComputedQueryWithNamedParameters> {

	/**
	 * Constructor for {@link BigqueryAggregateTableSqlGenerator}.
	 *
	 * @param version the BigQuery data version
	 */
	public BigqueryAggregateTableSqlGenerator(final BigqueryDataVersion version) {
		super(version, new TableManagementSqlGenerator(version.getConfiguration().getSqlFlavor()));
	}

	@Override
	protected ComputedQueryWithNamedParameters computeQuery(UnifiedApiQuery apiQuery) {
		BigqueryQueryComputer computer = BigqueryQueryComputer.buildComputer(version, apiQuery, true);
		return computer.compute();
	}

	@Override
	protected String replaceParameters(ComputedQueryWithNamedParameters computedQuery) {
		ExecutableQueryWithNamedParameters query = computedQuery.getQuery();
		String sql = query.getSql();
		// Parameters are substituted one at a time, so each pass works on the SQL already
		// rewritten by the previous ones.
		for (Map.Entry<String, Object> parameter : query.getParameters().entrySet()) {
			sql = replaceParameter(sql, parameter.getKey(), parameter.getValue());
		}
		return sql;
	}

	private static String replaceParameter(String sql, String parameterName, Object parameter) {
		// Pattern.quote makes the prefix and name match as literal text, and
		// Matcher.quoteReplacement keeps any '$' or '\' in the literal from being read as a group
		// reference; only the first occurrence is replaced.
		return sql.replaceFirst(
			Pattern.quote(BigquerySqlDialect.INSTANCE.namedParameterPrefix() + parameterName),
			Matcher.quoteReplacement(BigquerySqlDialect.INSTANCE.serializeLiteral(parameter))
		);
	}
}
