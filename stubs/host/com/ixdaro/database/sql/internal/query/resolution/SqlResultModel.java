// Stand-in for the host framework: what the result of a SQL query holds.
package com.ixdaro.database.sql.internal.query.resolution;

import java.util.List;
import lombok.Value;

/** The selected fields then the aggregated elements of a query, with their result columns. */
@Value
public class SqlResultModel {
  List<SqlResolvedSelectionField> selectionFields;
  List<SqlResolvedAggregatedElement> aggregatedElements;

  public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedSelectionField field) {
    return field.getResultColumns();
  }

  public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedAggregatedElement element) {
    return element.getResultColumns();
  }
}
