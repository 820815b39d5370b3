// Stand-in for the host framework: a list query.
package com.ixdaro.database.api.query;

import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/** Lists the selected fields of the rows of a table that match a condition. */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
public class ListQuery {
  String baseTable;
  List<FieldPath> selectedFields;

  /** Null for all rows. */
  @Nullable ICondition condition;

  @Builder.Default Map<String, String> queryTags = Map.of();

  public ListQuery(
      String baseTable, List<FieldPath> selectedFields, @Nullable ICondition condition) {
    this(baseTable, selectedFields, condition, Map.of());
  }

  public String describe() {
    return "ListQuery on "
        + baseTable
        + " of "
        + selectedFields
        + (condition == null ? "" : " where " + condition);
  }
}
