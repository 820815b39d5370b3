/*
 * Supplies the BigQuery spellings that the shared SQL generation asks for through ISqlDialect:
 * type names from StandardSQLTypeName, named parameters written as "@name", backtick-quoted
 * identifiers, time travel through FOR SYSTEM_TIME AS OF, and expression fragments for product and
 * array aggregation. Fragment methods return lists that interleave fixed SqlPartString text with
 * the caller's SqlPartPlaceholder, so one placeholder can appear several times in a fragment. The
 * class has no instance fields, and callers share the single INSTANCE. sanitizeIdentifier and
 * quoteIdentifier are separate steps: quoting wraps the name as it is, and only sanitizing
 * rewrites punctuation through the nested Sanitizer map.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.sql.internal.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.qfs.store.ExtendedContentType;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** {@link ISqlDialect} specific to the Bigquery SQL dialect */
public class BigquerySqlDialect implements ISqlDialect {

	/**
	 * Single shared instance; with no instance fields, it can serve every query.
	 */
	public static final BigquerySqlDialect INSTANCE = new BigquerySqlDialect();

	/** Hidden constructor since a single instance is enough */
	private BigquerySqlDialect() {}

	/**
	 * Used to pretty-print generated SQL with the sqlformatter library's PlSql layout rules.
	 */
	private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.PlSql);
	/**
	 * Placed on both sides of a name by quoteIdentifier, with no change to the characters between
	 * them.
	 */
	private static final String IDENTIFIER_QUOTE = "`";

	// -----------------------------------------------------------
	// MULTIPLY AGGREGATION FUNCTION
	// -----------------------------------------------------------

	//@formatter:off
	private static final String MULTIPLY_1 =
		"CASE WHEN SUM (CASE WHEN ";
	/**
	 * Completes the zero test: if any row equals 0, the product is 0. It then starts the sign
	 * test, which adds -1 for each negative row. With the single negative -3, the sum is -1 and
	 * MOD(-1, 2) is -1, so the sign is -1. With -3 and -4, the sum is -2 and MOD(-2, 2) is 0, so
	 * the sign is 1. With no negatives, the sum is NULL, the comparison is not true, and the sign
	 * is 1.
	 */
	private static final String MULTIPLY_2 =
		" = 0 THEN 1 END) > 0 THEN 0 " +
		"ELSE CASE WHEN MOD(SUM (CASE WHEN ";
	/**
	 * Closes the sign test and multiplies it by EXP of the summed natural logs, which equals the
	 * product of the magnitudes. For 2 and -3, LOG 2 + LOG 3 = LOG 6, so EXP gives 6 and the sign
	 * makes it -6; the result is floating point.
	 */
	private static final String MULTIPLY_3 =
		" < 0 THEN -1 END), 2) < 0 THEN -1 " +
		"ELSE 1 END * EXP(SUM(LOG(ABS(NULLIF(";
	/**
	 * NULLIF keeps zeros out of LOG. Any zero has already forced a result of 0 in the first WHEN
	 * branch, outside the product of the sign and EXP.
	 */
	private static final String MULTIPLY_4 =
		", 0))))) END";
	//@formatter:on

	// -----------------------------------------------------------
	// ARRAY*_AGG FUNCTION
	// -----------------------------------------------------------

	private static final String ARRAY_LENGTH_FUNCTION = "ARRAY_LENGTH(";
	/**
	 * Together these build ARRAY_AGG(value IGNORE NULLS ORDER BY index ASC), so elements follow
	 * ascending index order and rows with a null value contribute no element.
	 */
	private static final String ARRAY_AGG_PREFIX = "ARRAY_AGG(";
	private static final String ARRAY_AGG_MID = " IGNORE NULLS ORDER BY ";
	private static final String ARRAY_AGG_SUFFIX = " ASC)";

	private static final String ARRAY_TYPE = StandardSQLTypeName.ARRAY.name();
	private static final String ARRAY_TYPE_LEFT_BRACKET = "<";
	private static final String ARRAY_TYPE_RIGHT_BRACKET = ">";

	// -----------------------------------------------------------
	// PARAMETERS
	// -----------------------------------------------------------

	private static final String PARAMETER_NAME_PREFIX = "@";

	// -----------------------------------------------------------
	// DIALECT API
	// -----------------------------------------------------------

	@Override
	public SqlFormatter.Formatter sqlFormatter() {
		return SQL_FORMATTER;
	}

	@Override
	public LiteralParameterType literalParameterType() {
		// Parameters are referenced by name, with namedParameterPrefix in front, for example
		// "@p0".
		return LiteralParameterType.NAMED;
	}

	@Override
	public String positionalParameterName() {
		// BigQuery only accepts named parameters here, in line with the NAMED value returned by
		// literalParameterType.
		throw new FeatureNotSupportedBySqlDialectException("BigQuery does not support positional parameters");
	}

	@Override
	public String namedParameterPrefix() {
		return PARAMETER_NAME_PREFIX;
	}

	@Override
	public String integerType() {
		return StandardSQLTypeName.INT64.name();
	}

	/**
	 * BigQuery has a single 64-bit integer type, so int and long columns get the same name.
	 */
	@Override
	public String longType() {
		return StandardSQLTypeName.INT64.name();
	}

	@Override
	public String floatType() {
		return StandardSQLTypeName.FLOAT64.name();
	}

	/**
	 * float and double both map to the single 64-bit floating type.
	 */
	@Override
	public String doubleType() {
		return StandardSQLTypeName.FLOAT64.name();
	}

	@Override
	public String booleanType() {
		return StandardSQLTypeName.BOOL.name();
	}

	@Override
	public String instantType() throws TypeNotSupportedBySqlDialectException {
		return StandardSQLTypeName.TIMESTAMP.name();
	}

	/**
	 * TIMESTAMP holds an absolute instant, so a zoned value keeps its point in time but not its
	 * zone; BigquerySqlUtil sends zoned parameters the same way.
	 */
	@Override
	public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return StandardSQLTypeName.TIMESTAMP.name();
	}

	@Override
	public String arrayType(final String rawType, final boolean nullable) {
		// For rawType "INT64" this builds "ARRAY<INT64>", which the interface's
		// addNullabilityToType then adjusts according to nullable.
		return addNullabilityToType(
				ARRAY_TYPE + ARRAY_TYPE_LEFT_BRACKET + rawType + ARRAY_TYPE_RIGHT_BRACKET,
				nullable);
	}

	// -----------------------------------------------------------
	// FUNCTIONS
	// -----------------------------------------------------------

	@Override
	public List<ISqlPart> productFunction(final SqlPartPlaceholder column) {
		// There is no product function in Bigquery; the sign is computed separately
		// and the magnitude is obtained as EXP(SUM(LOG(ABS(x)))).
		return List.of(
				new SqlPartString(MULTIPLY_1),
				column, new SqlPartString(MULTIPLY_2),
				column, new SqlPartString(MULTIPLY_3),
				column, new SqlPartString(MULTIPLY_4));
	}

	@Override
	public List<ISqlPart> changeEmptyArrayToNull(final SqlPartPlaceholder inputArray) {
		// The condition is "ARRAY_LENGTH(", then the array, then the dialect's group closer and
		// equality operator compared with 0.
		final var zeroLengthCondition = List.of(
				new SqlPartString(ARRAY_LENGTH_FUNCTION),
				inputArray,
				new SqlPartString(endGroupSeparator() + equalOperator() + "0"));
		// Yields NULL for a zero-length array and the array itself otherwise, so the input
		// placeholder is used twice.
		return ifExpression(
				zeroLengthCondition,
				/* ifPart */ List.of(new SqlPartString(nullKeyword())),
				/* elsePart */ List.of(inputArray));
	}

	@Override
	public List<ISqlPart> generateArrayAgg(final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn,
			@Nullable final ExtendedContentType resultVectorType)
			throws FeatureNotSupportedBySqlDialectException {
		// resultVectorType is not used. With values a, NULL and c at indices 0, 1 and 2, the array
		// is [a, c].
		return List.of(
				new SqlPartString(ARRAY_AGG_PREFIX),
				valueColumn,
				new SqlPartString(ARRAY_AGG_MID),
				indexColumn,
				new SqlPartString(ARRAY_AGG_SUFFIX));
	}

	@Override
	public String tableNameWithTimestampAndAlias(
		final String tableQueryExpression,
		final String aliasClause,
		final Instant timestamp
	) throws FeatureNotSupportedBySqlDialectException {
		// aliasClause is appended directly, so it must carry its own leading space. For "`ds.t`",
		// " AS t" and an instant 1500 ms after the epoch, this gives "`ds.t` AS t FOR SYSTEM_TIME
		// AS OF TIMESTAMP_MILLIS(1500) ". toEpochMilli drops sub-millisecond precision.
		return tableQueryExpression
			+ aliasClause
			+ " FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS("
			+ timestamp.toEpochMilli()
			+ ") ";
	}

	// IDENTIFIER

	@Override
	public String sanitizeIdentifier(String identifier) {
		// Rewrites symbols only and adds no quotes; call quoteIdentifier separately when quoting
		// is needed.
		return sanitizeAlias(identifier);
	}

	@Override
	public String identifierQuote() {
		return IDENTIFIER_QUOTE;
	}

	@Override
	public String quoteIdentifier(String identifier) {
		return identifierQuote() + identifier + identifierQuote();
	}

	private static String sanitizeAlias(String alias) {
		String sanitizedAlias = alias;
		// Each symbol is replaced across the whole string. Replacement tokens hold only letters
		// and underscores, and none of these is a key, so the HashMap's iteration order cannot
		// change the result. For example, "a.b" becomes "a__PERIOD__b". Characters without an
		// entry, such as a space, '-' or '#', pass through unchanged.
		for (final var entry : Sanitizer.symbolMapping.entrySet()) {
			sanitizedAlias = sanitizedAlias.replace(entry.getKey(), entry.getValue());
		}
		return sanitizedAlias;
	}

	/** The Sanitizer replaces special symbols in identifiers with textual placeholders. */
	private static class Sanitizer {
		/**
		 * Filled once in the static initializer and only read after that.
		 */
		private static final Map<String,String> symbolMapping = new HashMap<>();

		static {
			symbolMapping.put("!", "__EXCLAMATION_MARK__");
			symbolMapping.put("\"", "__QUOTATION_MARK__");
			symbolMapping.put("$", "__DOLLAR__");
			symbolMapping.put("(", "__LEFT_PARENTHESIS__");
			symbolMapping.put(")", "__RIGHT_PARENTHESIS__");
			symbolMapping.put("*", "__ASTERISK__");
			symbolMapping.put(",", "__COMMA__");
			symbolMapping.put(".", "__PERIOD__");
			symbolMapping.put("/", "__SLASH__");
			symbolMapping.put(";", "__SEMICOLON__");
			symbolMapping.put("?", "__QUESTION_MARK__");
			symbolMapping.put("@", "__AT_SIGN__");
			symbolMapping.put("[", "__LEFT_SQUARE_BRACKET__");
			symbolMapping.put("\\", "__BACKSLASH__");
			symbolMapping.put("]", "__RIGHT_SQUARE_BRACKET__");
			symbolMapping.put("^", "__CIRCUMFLEX_ACCENT__");
			symbolMapping.put("`", "__GRAVE_ACCENT__");
			symbolMapping.put("{", "__LEFT_CURLY_BRACE__");
			symbolMapping.put("}", "__RIGHT_CURLY_BRACE__");
			symbolMapping.put("~", "__TILDE__");
		}
	}
}
