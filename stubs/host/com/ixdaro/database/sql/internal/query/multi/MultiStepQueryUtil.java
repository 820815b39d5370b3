// Stand-in for the host framework: splits an aggregate query along a table's clustering fields.
package com.ixdaro.database.sql.internal.query.multi;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import java.util.ArrayList;
import java.util.List;

/**
 * A query on a table that declares clustering fields runs in steps: a distinct pre-query on those
 * fields, then one sub-query per distinct tuple.
 */
public final class MultiStepQueryUtil {

  private MultiStepQueryUtil() {}

  /** @return whether the query's base table declares clustering fields */
  public static boolean needMultipleQueries(ASqlDataVersion version, AggregateQuery query) {
    return !resolveClusteringFields(query, version).isEmpty();
  }

  /** @return the clustering fields of the query's base table */
  public static List<FieldPath> resolveClusteringFields(AggregateQuery query, ASqlDataVersion version) {
    return version.getSchema().getTable(query.getBaseTable()).getClusteringFields().stream()
        .map(FieldPath::of)
        .toList();
  }

  /** @return the distinct query of the split fields' tuples over the rows the query reads */
  public static DistinctRunnableQuery preparePreQuery(
      ASqlDataVersion version, AggregateRunnableQuery query, List<FieldPath> splitFields) {
    final AggregateQuery q = query.getQuery();
    return new DistinctRunnableQuery(
        new DistinctQuery(q.getBaseTable(), splitFields, q.getCondition(), q.getQueryTags()),
        query.getOperands(),
        query.getTimeout());
  }

  /**
   * @return one query per tuple, each with the query's condition and {@code field = value} for
   *     each split field
   * @throws IxdaRoRuntimeException when there are more tuples than the settings allow
   */
  public static List<AggregateRunnableQuery> computeSubQueries(
      IDirectQueryBaseSettings settings,
      AggregateRunnableQuery query,
      List<FieldPath> splitFields,
      List<List<Object>> tuples) {
    final int max = settings.maxSubQueriesAllowedInMultiStepsQuery();
    if (tuples.size() > max) {
      throw new IxdaRoRuntimeException(
          "The multi-step query would need " + tuples.size() + " sub-queries, more than the "
              + max + " allowed (maxSubQueriesAllowedInMultiStepsQuery): " + query.describe());
    }
    final AggregateQuery q = query.getQuery();
    final List<AggregateRunnableQuery> subQueries = new ArrayList<>(tuples.size());
    for (final List<Object> tuple : tuples) {
      final List<ICondition> conditions = new ArrayList<>();
      if (q.getCondition() != null) {
        conditions.add(q.getCondition());
      }
      for (int i = 0; i < splitFields.size(); i++) {
        conditions.add(ICondition.equal(splitFields.get(i), tuple.get(i)));
      }
      subQueries.add(query.withQuery(
          q.toBuilder().condition(ICondition.and(conditions.toArray(ICondition[]::new))).build()));
    }
    return subQueries;
  }
}
