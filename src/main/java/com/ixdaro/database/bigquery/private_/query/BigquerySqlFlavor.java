package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ASqlFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.Map;

/**
 * {@link com.ixdaro.database.sql.internal.query.ISqlFlavor} specific to the Bigquery SQL syntax.
 */
public class BigquerySqlFlavor extends ASqlFlavor {

	/**
	 * The handler of the dialect of SQL.
	 */
	private final ISqlDialect sqlDialect;


	/**
	 * The aggregation function map goes to the base class; the dialect is kept here only to be
	 * returned by sqlDialect().
	 */
	public BigquerySqlFlavor(final Map<String, ISqlAggregationFunction> aggregationFunctionMap, final ISqlDialect sqlDialect) {
		super(aggregationFunctionMap);
		this.sqlDialect = sqlDialect;
	}


	@Override
	public ISqlDialect sqlDialect() {
		return this.sqlDialect;
	}
}
