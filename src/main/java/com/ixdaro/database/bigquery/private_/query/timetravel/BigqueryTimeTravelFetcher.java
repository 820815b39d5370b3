/*
 * Finds the most recent modification time across a set of BigQuery tables, for use as a
 * time-travel timestamp. fetchTimeTravelInformation wraps the work in a tracing span, and
 * doFetchTimeTravelInformation builds one SQL query over the __TABLES__ metadata of each dataset
 * via buildTimeTravelQuery. That query runs through executeWithRetries with a per-attempt timeout
 * taken from the configured total, and its single timestamp is turned into a
 * TimeTravelExternalTimestampInformation. Tables are grouped by dataset, with one subquery per
 * dataset joined by UNION ALL and reduced to one maximum.
 */
package com.ixdaro.database.bigquery.private_.query.timetravel;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelExternalTimestampInformation;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.google.api.gax.retrying.BasicResultRetryAlgorithm;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.BigQueryRetryConfig;
import com.google.cloud.bigquery.BigQueryRetryHelper;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.TableResult;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BigqueryTimeTravelFetcher implements ITimeTravelService.ITimeTravelTimestampFetcher {

	private final BigqueryConfiguration config;

	/**
	 * Used both as the column alias written into the SQL and as the name read back from the result
	 * row, so the two must match.
	 */
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";

	/**
	 * Serves both as the maximum number of attempts and as the divisor that splits the total
	 * timeout across attempts.
	 */
	private static final int TIME_TRAVEL_DISCOVERY_RETRY = 5;

	/**
	 * Creates a new {@link BigqueryTimeTravelFetcher}.
	 *
	 * @param config the configuration of the database to use
	 */
	public BigqueryTimeTravelFetcher(final BigqueryConfiguration config) {
		this.config = config;
	}

	@Override
	public TimeTravelExternalTimestampInformation fetchTimeTravelInformation(final Collection<NamedExternalTable> externalTables) {
		// Span creation
		Span span = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Fetch time of last remote update")
				.setAttribute("database", "bigquery")
				.startSpan();
		// Making the span current lets doFetchTimeTravelInformation set query attributes on it
		// through Span.current().
		try (Scope scope = span.makeCurrent()) {
			return doFetchTimeTravelInformation(externalTables);
		} catch (IxdaRoRuntimeException e) {
			span.recordException(e);
			throw e;
		} finally {
			span.end();
		}
	}

	private TimeTravelExternalTimestampInformation doFetchTimeTravelInformation(Collection<NamedExternalTable> externalTables) {
		if (externalTables.isEmpty()) {
			throw new IxdaRoRuntimeException("The list of tables should not be empty");
		}

		// Set query timeout and max number of retries based on settings
		final long totalTimeoutSeconds = config.getSettings().timeTravelDiscoveryQueryTimeout()
				.toSeconds();
		// Integer division split across attempts, clamped to at least one second: a 12 s total
		// gives 12 / 5 = 2 s per query, while a 3 s total gives 0, which becomes 1 s.
		final long singleQueryTimeout = totalTimeoutSeconds / TIME_TRAVEL_DISCOVERY_RETRY < 1 ? 1 : totalTimeoutSeconds / TIME_TRAVEL_DISCOVERY_RETRY;

		// Setup timeout for a single query
		final SqlFragment timeTravelQuery = buildTimeTravelQuery(externalTables);
		final ExecutableQueryWithNamedParameters query = ExecutableQueryWithNamedParameters.from(
				config.getSqlFlavor().sqlDialect(),
				timeTravelQuery,
				Map.of(),
				Duration.ofSeconds(singleQueryTimeout));
		Span.current()
				.setAttribute("sql-query", query.getSql())
				.setAttribute("sql-query-params", query.getParameters().toString());

		// Execute query with retries (Wait Strategy + timeout)
		final TableResult result = executeWithRetries(
				query,
				RetryOption.totalTimeout(org.threeten.bp.Duration.ofSeconds(totalTimeoutSeconds)),
				RetryOption.maxAttempts(TIME_TRAVEL_DISCOVERY_RETRY),
				//retry after 1 seconds and exponential backoff
				RetryOption.initialRetryDelay(org.threeten.bp.Duration.ofSeconds(1)));

		// The outer max aggregate has no grouping, so exactly one row is the only valid shape.
		if (result.getTotalRows() != 1) {
			throw new IxdaRoRuntimeException("Time travel query returned " + result.getTotalRows() + " rows; expected 1");
		}

		// Generate time travel information (latest timestamp from the external tables used by the
		// query)
		TimeTravelExternalTimestampInformation info = null;
		for (final FieldValueList row : result.iterateAll()) {
			// The max over no matching rows is NULL, which is what appears when none of the named
			// tables is found in the metadata.
			if (row.get(TIMESTAMP_COLUMN).isNull()) {
				throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp, check if the tables " + externalTables + " exist in the external database");
			}
			// last_modified_time is epoch milliseconds; adding one gives an instant just after the
			// last change, e.g. 1000 ms becomes 1001 ms.
			info = new TimeTravelExternalTimestampInformation(Instant.ofEpochMilli(row.get(TIMESTAMP_COLUMN).getLongValue() + 1));
		}
		return info;
	}

	/**
	 * Builds the SQL query that will fetch the latest table timestamp for each table of
	 * {@code externalTables}.
	 *
	 * @param externalTables external tables where the query will check the timestamp
	 * @return the query
	 */
	static SqlFragment buildTimeTravelQuery(final Collection<NamedExternalTable> externalTables) {
		final SqlFragment sqlFragment = new SqlFragment();
		// One catalog value is taken from the tables and used for every dataset reference in the
		// query.
		final String catalog = TimeTravelServiceUtils.extractProperty(externalTables, NamedExternalTable::getCatalogName, "catalog");
		final Map<String, List<NamedExternalTable>> tablesByDataset = externalTables
				.stream()
				.collect(Collectors.groupingBy(NamedExternalTable::getSchemaName));

		// If there's only one dataset, emit a single query
		// Else, emit one subquery per dataset, mixed using a UNION ALL
		if (tablesByDataset.size() == 1) {
			final Map.Entry<String, List<NamedExternalTable>> singleEntry = tablesByDataset.entrySet().iterator().next();
			buildTimeTravelQueryForDataset(singleEntry.getValue(), catalog, singleEntry.getKey(), sqlFragment);
		} else {
			sqlFragment.append("SELECT max(").append(TIMESTAMP_COLUMN).append(") as ").append(TIMESTAMP_COLUMN).append(" FROM (");
			// The flag keeps UNION ALL between subqueries only, never before the first one.
			boolean first = true;
			for (final Map.Entry<String, List<NamedExternalTable>> entry : tablesByDataset.entrySet()) {
				if (!first) {
					sqlFragment.append(" UNION ALL ");
				}
				buildTimeTravelQueryForDataset(entry.getValue(), catalog, entry.getKey(), sqlFragment);
				first = false;
			}
			sqlFragment.append(")");
		}

		return sqlFragment;
	}

	private static void buildTimeTravelQueryForDataset(
			final List<NamedExternalTable> externalTables,
			final String catalog,
			final String dataset,
			final SqlFragment sqlFragment
	) {
		// We take the last modification time from the __TABLES__ meta-table of the tables' project.
		sqlFragment
				.append("SELECT max(last_modified_time) AS ")
				.append(TIMESTAMP_COLUMN)
				.append(" ")
				.append("FROM `")
				.append(catalog)
				.append(".")
				.append(dataset)
				.append(".__TABLES__` WHERE ");
		// One table is matched by equality; several are matched against an array literal expanded
		// with UNNEST.
		if (externalTables.size() == 1) {
			sqlFragment.append("table_id = ").appendLiteral(externalTables.get(0).getTableName());
		} else {
			final List<String> tableNames = externalTables.stream()
					.map(NamedExternalTable::getTableName)
					.collect(Collectors.toUnmodifiableList());
			sqlFragment.append("table_id IN UNNEST(").appendLiteral(tableNames).append(")");
		}
	}

	private TableResult executeWithRetries(final ExecutableQueryWithNamedParameters query, final RetryOption... waitOptions) {
		try {
			// The given options overlay the defaults: the 12 h total becomes the configured total
			// and attempts are capped at five, while delays start at 1 s and double up to 1 min,
			// giving waits of 1 s, 2 s, 4 s and 8 s between attempts.
			final RetrySettings retrySettings = RetryOption.mergeToSettings(
					// default wait retry behaviour
					RetrySettings.newBuilder()
							.setTotalTimeout(org.threeten.bp.Duration.ofHours(12))
							.setInitialRetryDelay(org.threeten.bp.Duration.ofSeconds(1))
							.setRetryDelayMultiplier(2.0)
							.setMaxRetryDelay(org.threeten.bp.Duration.ofMinutes(1))
							.build(),
					waitOptions);

			return BigQueryRetryHelper.runWithRetries(
					() -> {
						// Each attempt builds a new job info, so a retry submits a fresh query job
						// carrying the per-query timeout.
						final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(config, query);
						return BigqueryQueryUtil.executeQueryJob(config.getBigquery(), jobInfo);
					},
					retrySettings,
					new BasicResultRetryAlgorithm<>(),
					config.getBigquery().getOptions().getClock(),
					BigQueryRetryConfig.newBuilder()
							.retryOnMessage("Exceeded rate limits:",
									"Job execution was cancelled: Job timed out")
							.build());
		} catch (final BigQueryRetryHelper.BigQueryRetryHelperException e) {
			// Failures are wrapped in IxdaRoRuntimeException so that
			// fetchTimeTravelInformation records them on its span.
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp", e);
		}
	}
}
