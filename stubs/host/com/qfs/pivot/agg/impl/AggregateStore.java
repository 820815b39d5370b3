// Stand-in for the host framework: plain IAggregateStore over object arrays.
package com.qfs.pivot.agg.impl;

import com.qfs.agg.IAggregationBinding;
import com.qfs.chunk.IArrayReader;
import com.qfs.pivot.agg.IAggregateStore;
import java.util.Arrays;
import java.util.List;
import java.util.function.BinaryOperator;

/** One object array per column; {@code rules.get(c)} merges two non-null values of column c. */
public class AggregateStore implements IAggregateStore {

  private final List<BinaryOperator<Object>> rules;
  private final Object[][] columns;

  public AggregateStore(List<BinaryOperator<Object>> rules, int capacity) {
    this.rules = List.copyOf(rules);
    this.columns = new Object[rules.size()][Math.max(capacity, 1)];
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public void ensureCapacity(int capacity) {
    for (int c = 0; c < columns.length; c++) {
      if (columns[c].length < capacity) {
        columns[c] = Arrays.copyOf(columns[c], Math.max(capacity, 2 * columns[c].length));
      }
    }
  }

  @Override
  public Object read(int row, int column) {
    final Object[] values = columns[column];
    return row < values.length ? values[row] : null;
  }

  @Override
  public IAggregationBinding bindAggregates(IArrayReader source, int column) {
    final BinaryOperator<Object> rule = rules.get(column);
    return new IAggregationBinding() {
      @Override
      public void copy(int from, int to) {
        ensureCapacity(to + 1);
        columns[column][to] = source.isNull(from) ? null : source.read(from);
      }

      @Override
      public void aggregate(int from, int to) {
        ensureCapacity(to + 1);
        final Object value = source.isNull(from) ? null : source.read(from);
        final Object current = columns[column][to];
        columns[column][to] =
            value == null ? current : current == null ? value : rule.apply(current, value);
      }
    };
  }
}
