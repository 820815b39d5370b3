// Stand-in for the host framework: an aggregate query.
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.store.part.IPartitionMapper;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Aggregates the rows of a table that match a condition, grouped by some fields. Results are
 * delivered in chunks of {@code chunkSize} points, split in partitions by {@code partitioning}.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
public class AggregateQuery {
  String baseTable;
  List<FieldPath> groupByFields;
  List<AggregatedElement> aggregations;

  /** Null for all rows. */
  @Nullable ICondition condition;

  @Builder.Default Map<String, String> queryTags = Map.of();
  @Builder.Default int chunkSize = 1024;
  @Builder.Default IPartitionMapper partitioning = IPartitionMapper.SINGLE_PARTITION;

  public AggregateQuery(
      String baseTable,
      List<FieldPath> groupByFields,
      List<AggregatedElement> aggregations,
      @Nullable ICondition condition) {
    this(
        baseTable,
        groupByFields,
        aggregations,
        condition,
        Map.of(),
        1024,
        IPartitionMapper.SINGLE_PARTITION);
  }

  public String describe() {
    return "AggregateQuery on "
        + baseTable
        + " of "
        + aggregations
        + " by "
        + groupByFields
        + (condition == null ? "" : " where " + condition);
  }

  /**
   * An aggregation: the function of that key (SUM, MIN, MAX, COUNT, MULTIPLY or one added to the
   * configuration) over the fields (one for most functions, none for COUNT(*)).
   */
  @Value
  public static class AggregatedElement {
    /** The name of the aggregated value, e.g. {@code price.SUM}. */
    String name;

    String aggregationKey;
    List<FieldPath> fields;

    public static AggregatedElement of(String aggregationKey, FieldPath... fields) {
      final String name =
          Arrays.stream(fields).map(FieldPath::toString).collect(Collectors.joining(","));
      return new AggregatedElement(
          (name.isEmpty() ? "" : name + ".") + aggregationKey, aggregationKey, List.of(fields));
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
