// Stand-in for the host framework: a get-by-key query.
package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/** The selected fields of the row of a table whose key fields have given values. */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
public class GetByKeyQuery {
  String baseTable;
  List<FieldPath> selectedFields;
  @Builder.Default Map<String, String> queryTags = Map.of();

  public GetByKeyQuery(String baseTable, List<FieldPath> selectedFields) {
    this(baseTable, selectedFields, Map.of());
  }

  public String describe() {
    return "GetByKeyQuery on " + baseTable + " of " + selectedFields;
  }
}
