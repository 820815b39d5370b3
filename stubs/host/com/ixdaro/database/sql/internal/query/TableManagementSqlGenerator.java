// Stand-in for the host framework: writes the SQL that creates and fills tables.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** CREATE TABLE and INSERT ... SELECT statements for the result columns of a query. */
public class TableManagementSqlGenerator {

  private final ISqlDialect dialect;

  public TableManagementSqlGenerator(final ISqlFlavor flavor) {
    this.dialect = flavor.sqlDialect();
  }

  /** {@code CREATE TABLE table (column TYPE, ...)} with one column per result column. */
  public String createTable(final String tableSqlName, final SqlResultModel resultModel) {
    return "CREATE TABLE "
        + tableSqlName
        + " ("
        + resultColumns(resultModel).stream()
            .map(
                c ->
                    dialect.quoteIdentifier(c.getReference().getName())
                        + " "
                        + columnType(c.getType()))
            .collect(Collectors.joining(", "))
        + ")";
  }

  /** {@code INSERT INTO table (columns) select}, the select giving the result columns in order. */
  public String insertSelect(
      final String tableSqlName, final SqlResultModel resultModel, final String selectSql) {
    return "INSERT INTO "
        + tableSqlName
        + " ("
        + resultColumns(resultModel).stream()
            .map(c -> dialect.quoteIdentifier(c.getReference().getName()))
            .collect(Collectors.joining(", "))
        + ") "
        + selectSql;
  }

  private static List<SqlResultColumn> resultColumns(final SqlResultModel resultModel) {
    final List<SqlResultColumn> columns = new ArrayList<>();
    resultModel
        .getSelectionFields()
        .forEach(f -> columns.addAll(resultModel.getSqlResultColumn(f)));
    resultModel
        .getAggregatedElements()
        .forEach(a -> columns.addAll(resultModel.getSqlResultColumn(a)));
    return columns;
  }

  /** The dialect's column type; arrays hold no NULL, so they are always declared nullable. */
  private String columnType(final IFieldType type) {
    if (type.isArray()) {
      return dialect.arrayType(rawType(FieldType.resolveArrayInnerType(type)), true);
    }
    return dialect.addNullabilityToType(rawType(type), type.isNullable());
  }

  private String rawType(final IFieldType type) {
    switch (type.getContentType()) {
      case INTEGER:
        return dialect.integerType();
      case LONG:
        return dialect.longType();
      case FLOAT:
        return dialect.floatType();
      case DOUBLE:
        return dialect.doubleType();
      case BOOLEAN:
        return dialect.booleanType();
      case STRING:
        return dialect.stringType();
      default:
        final Class<?> c = type.getContentClass();
        if (c == LocalDate.class) {
          return dialect.localDateType();
        } else if (c == LocalDateTime.class) {
          return dialect.localDateTimeType();
        } else if (c == LocalTime.class) {
          return dialect.localTimeType();
        } else if (c == Instant.class) {
          return dialect.instantType();
        } else if (c == ZonedDateTime.class) {
          return dialect.zonedDateTimeType();
        }
        throw new TypeNotSupportedBySqlDialectException("No SQL column type for " + type);
    }
  }
}
