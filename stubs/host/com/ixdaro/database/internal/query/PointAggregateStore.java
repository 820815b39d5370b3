// Stand-in for the host framework: the points of an aggregate result and their aggregates.
package com.ixdaro.database.internal.query;

import com.qfs.dic.IFixedLengthIntegerArrayDictionary;
import com.qfs.pivot.agg.IAggregateStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Points (one dictionary position per group-by field) and, at the same row, their aggregated
 * values.
 */
public class PointAggregateStore {

  /** Flag of {@link PointDictionary#mapWithFlags} for a point added by the call. */
  public static final long NEW_POINT = 1L << 33;
  /** Flag of {@link PointDictionary#mapWithFlags} for a point that was already there. */
  public static final long EXISTING_POINT = 1L << 34;

  private final PointDictionary points;
  private final IAggregateStore aggregates;

  public PointAggregateStore(final int pointLength, final IAggregateStore aggregates) {
    this.points = new PointDictionary(pointLength);
    this.aggregates = aggregates;
  }

  public IFixedLengthIntegerArrayDictionary getPoints() {
    return points;
  }

  public IAggregateStore getAggregates() {
    return aggregates;
  }

  /** @return the number of points */
  public int size() {
    return points.size();
  }

  /** @return the coordinates of the point at {@code row} */
  public int[] getPoint(final int row) {
    return points.read(row);
  }

  /** Makes room for at least {@code capacity} points. */
  public void ensureCapacity(final int capacity) {
    aggregates.ensureCapacity(capacity);
  }

  /** Dictionary of points; keeps the array of each new point as its key. */
  static final class PointDictionary implements IFixedLengthIntegerArrayDictionary {
    private final int length;
    private final Map<Key, Integer> positions = new HashMap<>();
    private final List<int[]> points = new ArrayList<>();

    PointDictionary(final int length) {
      this.length = length;
    }

    @Override
    public long mapWithFlags(final int[] point) {
      final Integer existing = positions.get(new Key(point));
      if (existing != null) {
        return existing | EXISTING_POINT;
      }
      final int position = points.size();
      points.add(point);
      positions.put(new Key(point), position);
      return position | NEW_POINT;
    }

    @Override
    public int size() {
      return points.size();
    }

    @Override
    public int[] read(final int position) {
      return points.get(position);
    }
  }

  /** Content-based key of an int array. */
  private record Key(int[] point) {
    @Override
    public boolean equals(final Object o) {
      return o instanceof Key k && Arrays.equals(point, k.point);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(point);
    }
  }
}
