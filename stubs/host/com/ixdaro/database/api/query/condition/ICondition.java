// Stand-in for the host framework: the condition of a query.
package com.ixdaro.database.api.query.condition;

import com.ixdaro.database.api.schema.FieldPath;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A condition on the rows of a query: {@code field = value}, {@code field IN values} or a
 * conjunction of conditions. A value may be a {@link Parameter}, read from the query's operands.
 */
public interface ICondition {

  static ICondition equal(FieldPath field, Object value) {
    return new Equal(field, value);
  }

  static ICondition in(FieldPath field, Collection<?> values) {
    return new In(field, List.copyOf(values));
  }

  static ICondition and(ICondition... conditions) {
    return new And(List.of(conditions));
  }

  /** A value taken from the operand of that name when the query runs. */
  static Parameter parameter(String name) {
    return new Parameter(name);
  }

  /** {@code field = value}. */
  record Equal(FieldPath field, Object value) implements ICondition {
    @Override
    public String toString() {
      return field + " = " + value;
    }
  }

  /** {@code field IN values}. */
  record In(FieldPath field, List<?> values) implements ICondition {
    @Override
    public String toString() {
      return field + " IN " + values;
    }
  }

  /** All the conditions hold. */
  record And(List<ICondition> conditions) implements ICondition {
    @Override
    public String toString() {
      return conditions.stream()
          .map(Object::toString)
          .collect(Collectors.joining(" AND ", "(", ")"));
    }
  }

  /** A named query parameter. */
  record Parameter(String name) {
    @Override
    public String toString() {
      return "@" + name;
    }
  }
}
