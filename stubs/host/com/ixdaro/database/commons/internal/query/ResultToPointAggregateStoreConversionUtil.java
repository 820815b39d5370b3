// Stand-in for the host framework: builds the empty results that query rows are converted into.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.qfs.chunk.IArrayReader;
import com.qfs.pivot.agg.impl.AggregateStore;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

/** Creates {@link AggregateQueryResult}s shaped by a result model. */
public final class ResultToPointAggregateStoreConversionUtil {

  private ResultToPointAggregateStoreConversionUtil() {}

  /**
   * @return an empty result with one coordinate per selection field and one aggregate column per
   *     aggregated element, merging by that element's aggregation
   */
  public static AggregateQueryResult createNewAggregateQueryResult(
      SqlResultModel resultModel,
      int chunkSize,
      Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
    final List<BinaryOperator<Object>> rules = resultModel.getAggregatedElements().stream()
        .map(ResultToPointAggregateStoreConversionUtil::mergeRule)
        .toList();
    final PointAggregateStore store = new PointAggregateStore(
        resultModel.getSelectionFields().size(), new AggregateStore(rules, chunkSize));
    return new AggregateQueryResult(store, trackerSupplier.get());
  }

  /** How two partial values of the element's aggregation combine. */
  static BinaryOperator<Object> mergeRule(SqlResolvedAggregatedElement element) {
    switch (element.getAggregatedElement().getAggregationKey()) {
      case "MIN":
        return (a, b) -> compare(a, b) <= 0 ? a : b;
      case "MAX":
        return (a, b) -> compare(a, b) >= 0 ? a : b;
      case "MULTIPLY":
        return (a, b) -> combine(a, b, Math::multiplyExact, (x, y) -> x * y, BigDecimal::multiply);
      case "SINGLE_VALUE":
        // Values that differ have no single value.
        return (a, b) -> Objects.equals(a, b) ? a : null;
      default:
        // SUM, COUNT and the sum-product functions add their partial values.
        return (a, b) -> combine(a, b, Math::addExact, Double::sum, BigDecimal::add);
    }
  }

  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b) {
    if (a instanceof Number x && b instanceof Number y && a.getClass() != b.getClass()) {
      return Double.compare(x.doubleValue(), y.doubleValue());
    }
    return ((Comparable<Object>) a).compareTo(b);
  }

  private static Object combine(
      Object a,
      Object b,
      BinaryOperator<Long> onLongs,
      BinaryOperator<Double> onDoubles,
      BinaryOperator<BigDecimal> onDecimals) {
    final Number x = (Number) a;
    final Number y = (Number) b;
    if (x instanceof BigDecimal || y instanceof BigDecimal) {
      return onDecimals.apply(new BigDecimal(x.toString()), new BigDecimal(y.toString()));
    }
    if (isIntegral(x) && isIntegral(y)) {
      return onLongs.apply(x.longValue(), y.longValue());
    }
    return onDoubles.apply(x.doubleValue(), y.doubleValue());
  }

  private static boolean isIntegral(Number n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }

  /** Reads an int array (the coordinates of a point) as a column. */
  public static class IntArrayReader implements IArrayReader {
    private final int[] values;

    public IntArrayReader(int[] values) {
      this.values = values;
    }

    @Override
    public boolean isNull(int position) {
      return false;
    }

    @Override
    public Object read(int position) {
      return values[position];
    }

    @Override
    public int readInt(int position) {
      return values[position];
    }
  }
}
