// Stand-in for the host framework: every query kind in one form for SQL generation.
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQuery.AggregatedElement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import lombok.Value;

/**
 * A query on a base table: the selected fields (the group-by fields when there are aggregations),
 * the aggregations, the condition with the operands its parameters read, whether tuples are
 * distinct, the tags and the timeout.
 */
@Value
public class UnifiedApiQuery {
  String baseTableName;
  List<FieldPath> selectedFields;
  List<AggregatedElement> aggregations;
  @Nullable ICondition condition;
  Map<String, Object> operands;
  boolean distinct;
  Map<String, String> tags;
  @Nullable Duration timeout;

  public static UnifiedApiQuery from(
      ListQuery query, Map<String, Object> operands, @Nullable Duration timeout) {
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getSelectedFields(),
        List.of(),
        query.getCondition(),
        operands,
        false,
        query.getQueryTags(),
        timeout);
  }

  public static UnifiedApiQuery from(
      DistinctQuery query, Map<String, Object> operands, @Nullable Duration timeout) {
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getSelectedFields(),
        List.of(),
        query.getCondition(),
        operands,
        true,
        query.getQueryTags(),
        timeout);
  }

  public static UnifiedApiQuery from(
      AggregateQuery query, Map<String, Object> operands, @Nullable Duration timeout) {
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getGroupByFields(),
        query.getAggregations(),
        query.getCondition(),
        operands,
        false,
        query.getQueryTags(),
        timeout);
  }

  /** The query for the row whose key fields have the values of {@code key}, in order. */
  public static UnifiedApiQuery from(
      GetByKeyQuery query, List<FieldPath> keyFields, List<?> key, @Nullable Duration timeout) {
    if (keyFields.size() != key.size()) {
      throw new IllegalArgumentException("Expected a key of " + keyFields + " but got " + key);
    }
    final List<ICondition> conditions = new ArrayList<>();
    for (int i = 0; i < key.size(); i++) {
      conditions.add(ICondition.equal(keyFields.get(i), key.get(i)));
    }
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getSelectedFields(),
        List.of(),
        new ICondition.And(conditions),
        Map.of(),
        false,
        query.getQueryTags(),
        timeout);
  }
}
