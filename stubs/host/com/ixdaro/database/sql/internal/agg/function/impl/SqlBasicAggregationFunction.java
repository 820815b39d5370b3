// Stand-in for the host framework: the standard SQL aggregation functions.
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.qfs.store.ExtendedContentType;
import java.util.List;
import org.apache.commons.lang3.ClassUtils;

/** SUM, MIN, MAX, COUNT (of a field, or of rows without one) and MULTIPLY (the product). */
public final class SqlBasicAggregationFunction implements ISqlAggregationFunction {

  public static final List<ISqlAggregationFunction> STANDARD =
      List.of(
          new SqlBasicAggregationFunction("SUM"),
          new SqlBasicAggregationFunction("MIN"),
          new SqlBasicAggregationFunction("MAX"),
          new SqlBasicAggregationFunction("COUNT"),
          new SqlBasicAggregationFunction("MULTIPLY"));

  private final String key;

  private SqlBasicAggregationFunction(final String key) {
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public List<ISqlPart> toSql(final ISqlDialect dialect, final int columnCount) {
    if (key.equals("MULTIPLY")) {
      return dialect.productFunction(new SqlPartPlaceholder(0));
    } else if (columnCount == 0) {
      return List.of(new SqlPartString(key + "(*)"));
    }
    return List.of(new SqlPartString(key + "("), new SqlPartPlaceholder(0), new SqlPartString(")"));
  }

  @Override
  public IFieldType getResultType(final List<IFieldType> fieldTypes) {
    switch (key) {
      case "COUNT":
        return StandardTypes.LONG;
      case "MULTIPLY":
        return StandardTypes.NULLABLE_DOUBLE;
      case "SUM":
        return sumType(fieldTypes.get(0));
      default:
        return nullable(fieldTypes.get(0));
    }
  }

  /** The type, or its nullable form: an aggregate is NULL when every aggregated value is. */
  public static IFieldType nullable(final IFieldType type) {
    return type.isNullable()
        ? type
        : FieldType.nullable(type.getType(), ClassUtils.primitiveToWrapper(type.getContentClass()));
  }

  /** SQL sums integers as 64-bit integers and the rest as doubles. */
  static IFieldType sumType(final IFieldType fieldType) {
    final ExtendedContentType c = fieldType.getContentType();
    return c == ExtendedContentType.INTEGER || c == ExtendedContentType.LONG
        ? StandardTypes.NULLABLE_LONG
        : StandardTypes.NULLABLE_DOUBLE;
  }
}
