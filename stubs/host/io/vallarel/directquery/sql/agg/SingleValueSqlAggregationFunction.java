// Stand-in for the host framework: the single value of a field over the aggregated rows.
package io.vallarel.directquery.sql.agg;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlBasicAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.type.IFieldType;
import java.util.List;

/** The value of the field when all the aggregated rows hold the same one, else NULL. */
public class SingleValueSqlAggregationFunction implements ISqlAggregationFunction {

  public static final String KEY = "SINGLE_VALUE";

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public List<ISqlPart> toSql(final ISqlDialect dialect, final int columnCount) {
    final SqlPartPlaceholder column = new SqlPartPlaceholder(0);
    return List.of(
        new SqlPartString("CASE WHEN MIN("),
        column,
        new SqlPartString(") = MAX("),
        column,
        new SqlPartString(") THEN MIN("),
        column,
        new SqlPartString(") END"));
  }

  @Override
  public IFieldType getResultType(final List<IFieldType> fieldTypes) {
    return SqlBasicAggregationFunction.nullable(fieldTypes.get(0));
  }
}
