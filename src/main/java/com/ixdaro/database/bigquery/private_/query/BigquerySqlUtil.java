/*
 * Helpers around BigQuery query execution: compute builds and runs a query computer, formatSql
 * pretty-prints SQL, and generateParameterValue turns Java values into QueryParameterValue.
 * Parameter conversion has two steps. classToType picks the BigQuery type from the value's class,
 * and convertToBigqueryValue reshapes the value: local date and time types become strings, and
 * instants become epoch microseconds. A collection becomes an array parameter whose element type
 * comes from its first element.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.StandardSQLTypeName;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BigquerySqlUtil {

	private static final SqlFormatter.Formatter BIGQUERY_SQL_FORMATTER = SqlFormatter.of(Dialect.PlSql);

	/**
	 * The date, time and datetime patterns give the textual forms passed as parameter values. The
	 * six fractional digits match microsecond precision, so LocalTime 13:05:07.25 becomes
	 * "13:05:07.250000".
	 */
	private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS");

	private static final DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

	private BigquerySqlUtil() {
		// Hidden constructor
	}

	public static ComputedQueryWithNamedParameters compute(
			final BigqueryDataVersion version,
			final UnifiedApiQuery apiQuery) {
		// Built outside the try, so a failure while building the computer propagates unwrapped;
		// only failures in compute() are wrapped with the query text.
		final var computer = BigqueryQueryComputer.buildComputer(version, apiQuery);
		try {
			return computer.compute();
		} catch (Exception e) {
			throw new IxdaRoRuntimeException("Failed to compute query: " + apiQuery, e);
		}
	}

	/**
	 * A null value reaches o.getClass() and throws NullPointerException.
	 */
	public static QueryParameterValue generateParameterValue(final Object o) {
		if (o instanceof Collection) {
			return generateCollectionParameterValue((Collection<?>) o);
		}
		final StandardSQLTypeName sqlType = classToType(o.getClass());
		final Object bigqueryValue = convertToBigqueryValue(o);
		return QueryParameterValue.of(bigqueryValue, sqlType);
	}

	public static String formatSql(String sql) {
		return BIGQUERY_SQL_FORMATTER.format(sql);
	}

	private static QueryParameterValue generateCollectionParameterValue(final Collection<?> collection) {
		// An empty collection defaults to STRING elements. Otherwise only the first element's
		// class sets the type, and the later elements are not checked against it.
		final StandardSQLTypeName innerSqlType = collection.isEmpty()
				? StandardSQLTypeName.STRING
				: classToType(collection.iterator().next().getClass());

		// Each element is converted on its own, so LocalDate elements become strings while the
		// array type stays DATE.
		return QueryParameterValue.array(
				collection.stream()
						.map(BigquerySqlUtil::convertToBigqueryValue)
						.toArray(),
				innerSqlType);
	}

	/**
	 * Return the Bigquery SQL type corresponding to the given class.
	 *
	 * @param type the Java class of a parameter value
	 * @param <T> the Java type
	 * @return Bigquery SQL type
	 */
	private static <T> StandardSQLTypeName classToType(final Class<T> type) {
		// Checks run in order with isAssignableFrom, so subclasses match too; java.sql.Timestamp
		// extends Date and maps to DATE. Unlisted classes, such as Short, throw
		// IllegalArgumentException.
		if (Boolean.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.BOOL;
		} else if (String.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.STRING;
		} else if (Integer.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.INT64;
		} else if (Long.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.INT64;
		} else if (Double.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.FLOAT64;
		} else if (Float.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.FLOAT64;
		} else if (BigDecimal.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.NUMERIC;
		} else if (Date.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.DATE;
		} else if (LocalDate.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.DATE;
		} else if (LocalTime.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.TIME;
		} else if (LocalDateTime.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.DATETIME;
		} else if (ZonedDateTime.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.TIMESTAMP;
		} else if (Instant.class.isAssignableFrom(type)) {
			return StandardSQLTypeName.TIMESTAMP;
		}

		throw new IllegalArgumentException("Unsupported object type for QueryParameter: " + type);
	}

	private static Object convertToBigqueryValue(final Object value) {
		if (value instanceof LocalDate) {
			return dateFormatter.format((TemporalAccessor) value);
		} else if (value instanceof LocalTime) {
			return timeFormatter.format((TemporalAccessor) value);
		} else if (value instanceof LocalDateTime) {
			return datetimeFormatter.format((TemporalAccessor) value);
		} else if (value instanceof ZonedDateTime) {
			// ZonedDateTime values are sent as their instant; the time zone is not kept.
			return convertToBigqueryValue(((ZonedDateTime) value).toInstant());
		} else if (value instanceof Instant) {
			// Timestamps are sent as microseconds since the epoch, at millisecond precision
			return TimeUnit.MILLISECONDS.toMicros(((Instant) value).toEpochMilli());
		}
		// Booleans, strings, numbers and Date values pass through unchanged to
		// QueryParameterValue.
		return value;
	}

}
