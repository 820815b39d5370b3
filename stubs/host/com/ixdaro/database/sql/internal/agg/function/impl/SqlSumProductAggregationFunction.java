// Stand-in for the host framework: the sum of the products of fields.
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import java.util.ArrayList;
import java.util.List;

/** {@code SUM(a * b * ...)} over the aggregated fields, registered under a given key. */
public class SqlSumProductAggregationFunction implements ISqlAggregationFunction {

  private final String key;

  public SqlSumProductAggregationFunction(final String key) {
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public List<ISqlPart> toSql(final ISqlDialect dialect, final int columnCount) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(new SqlPartString("SUM("));
    for (int i = 0; i < columnCount; i++) {
      parts.add(new SqlPartString(i == 0 ? "" : " * "));
      parts.add(new SqlPartPlaceholder(i));
    }
    parts.add(new SqlPartString(")"));
    return parts;
  }

  @Override
  public IFieldType getResultType(final List<IFieldType> fieldTypes) {
    return fieldTypes.size() == 1
        ? SqlBasicAggregationFunction.sumType(fieldTypes.get(0))
        : StandardTypes.NULLABLE_DOUBLE;
  }
}
