// Stand-in for the host framework: how a SQL dialect writes queries.
package com.ixdaro.database.sql.internal.query;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.qfs.store.ExtendedContentType;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/** Everything SQL generation asks of a dialect. */
public interface ISqlDialect {

  /** How literal values are passed to the database. */
  enum LiteralParameterType {
    NAMED,
    POSITIONAL
  }

  SqlFormatter.Formatter sqlFormatter();

  LiteralParameterType literalParameterType();

  String positionalParameterName();

  String namedParameterPrefix();

  String integerType();

  String longType();

  String floatType();

  String doubleType();

  String booleanType();

  String instantType() throws TypeNotSupportedBySqlDialectException;

  String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException;

  String arrayType(String rawType, boolean nullable);

  default String stringType() {
    return "STRING";
  }

  default String localDateType() {
    return "DATE";
  }

  default String localDateTimeType() {
    return "DATETIME";
  }

  default String localTimeType() {
    return "TIME";
  }

  default String addNullabilityToType(final String type, final boolean nullable) {
    return nullable ? type : type + " NOT NULL";
  }

  List<ISqlPart> productFunction(SqlPartPlaceholder column);

  List<ISqlPart> changeEmptyArrayToNull(SqlPartPlaceholder inputArray);

  List<ISqlPart> generateArrayAgg(
      SqlPartPlaceholder indexColumn,
      SqlPartPlaceholder valueColumn,
      @Nullable ExtendedContentType resultVectorType)
      throws FeatureNotSupportedBySqlDialectException;

  String tableNameWithTimestampAndAlias(
      String tableQueryExpression, String aliasClause, Instant timestamp)
      throws FeatureNotSupportedBySqlDialectException;

  String sanitizeIdentifier(String identifier);

  String identifierQuote();

  String quoteIdentifier(String identifier);

  default String endGroupSeparator() {
    return ")";
  }

  default String equalOperator() {
    return " = ";
  }

  default String nullKeyword() {
    return "NULL";
  }

  /** {@code CASE WHEN condition THEN ifPart ELSE elsePart END}. */
  default List<ISqlPart> ifExpression(
      final List<? extends ISqlPart> condition,
      final List<? extends ISqlPart> ifPart,
      final List<? extends ISqlPart> elsePart) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(new SqlPartString("CASE WHEN "));
    parts.addAll(condition);
    parts.add(new SqlPartString(" THEN "));
    parts.addAll(ifPart);
    parts.add(new SqlPartString(" ELSE "));
    parts.addAll(elsePart);
    parts.add(new SqlPartString(" END"));
    return parts;
  }

  /** Writes a value as a SQL literal (BigQuery syntax). */
  default String serializeLiteral(@Nullable final Object value) {
    if (value == null) {
      return nullKeyword();
    } else if (value instanceof String) {
      final String s = (String) value;
      return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    } else if (value instanceof Boolean) {
      return (Boolean) value ? "TRUE" : "FALSE";
    } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
      return value.toString();
    } else if (value instanceof Double || value instanceof Float) {
      final double d = ((Number) value).doubleValue();
      return Double.isFinite(d)
          ? Double.toString(d)
          : "CAST('" + (Double.isNaN(d) ? "NaN" : d > 0 ? "inf" : "-inf") + "' AS FLOAT64)";
    } else if (value instanceof BigDecimal) {
      return "NUMERIC '" + ((BigDecimal) value).toPlainString() + "'";
    } else if (value instanceof LocalDate) {
      return "DATE '" + value + "'";
    } else if (value instanceof LocalDateTime) {
      return "DATETIME '"
          + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").format((LocalDateTime) value)
          + "'";
    } else if (value instanceof LocalTime) {
      return "TIME '"
          + DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS").format((LocalTime) value)
          + "'";
    } else if (value instanceof ZonedDateTime) {
      return serializeLiteral(((ZonedDateTime) value).toInstant());
    } else if (value instanceof Instant) {
      return "TIMESTAMP '"
          + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
              .format(((Instant) value).atOffset(ZoneOffset.UTC))
          + "+00'";
    } else if (value instanceof Collection) {
      return ((Collection<?>) value)
          .stream().map(this::serializeLiteral).collect(Collectors.joining(", ", "[", "]"));
    }
    throw new TypeNotSupportedBySqlDialectException("No SQL literal for " + value.getClass());
  }
}
