// Stand-in for the host framework: writes the WHERE clause of a query.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes a condition on the base table's fields; every value is passed as a parameter. A field
 * compared with a collection (a literal or a parameter's value) is an IN condition.
 */
public class SqlConditionCompiler {

  private final ISqlDialect dialect;
  private final String baseTableName;
  private final SqlDatabaseEntityResolver entityResolver;

  public SqlConditionCompiler(
      final ISqlDialect dialect,
      final String baseTableName,
      final SqlDatabaseEntityResolver entityResolver) {
    this.dialect = dialect;
    this.baseTableName = baseTableName;
    this.entityResolver = entityResolver;
  }

  /** Appends the condition on the table aliased as {@code tableAlias}. */
  public void compile(
      final ICondition condition,
      final Map<String, Object> operands,
      final String tableAlias,
      final SqlFragment fragment) {
    if (condition instanceof ICondition.And) {
      final List<ICondition> conditions = ((ICondition.And) condition).conditions();
      if (conditions.isEmpty()) {
        fragment.append("TRUE");
      }
      for (int i = 0; i < conditions.size(); i++) {
        fragment.append(i == 0 ? "(" : " AND ");
        compile(conditions.get(i), operands, tableAlias, fragment);
        fragment.append(i == conditions.size() - 1 ? ")" : "");
      }
    } else if (condition instanceof ICondition.Equal) {
      final ICondition.Equal equal = (ICondition.Equal) condition;
      final Object value = resolve(equal.value(), operands);
      final String column = column(equal.field(), tableAlias);
      if (value instanceof Collection) {
        appendIn(column, new ArrayList<>((Collection<?>) value), operands, fragment);
      } else if (value == null) {
        fragment.append(column + " IS " + dialect.nullKeyword());
      } else {
        fragment.append(column + dialect.equalOperator()).appendLiteral(value);
      }
    } else if (condition instanceof ICondition.In) {
      final ICondition.In in = (ICondition.In) condition;
      appendIn(column(in.field(), tableAlias), in.values(), operands, fragment);
    } else {
      throw new IllegalArgumentException("Unsupported condition " + condition);
    }
  }

  private void appendIn(
      final String column,
      final List<?> rawValues,
      final Map<String, Object> operands,
      final SqlFragment fragment) {
    final List<Object> values = new ArrayList<>();
    rawValues.forEach(v -> values.add(resolve(v, operands)));
    final boolean withNull = values.removeIf(Objects::isNull);
    fragment.append("(");
    if (values.isEmpty()) {
      fragment.append("FALSE");
    } else {
      fragment.append(column + " IN (");
      for (int i = 0; i < values.size(); i++) {
        fragment.append(i == 0 ? "" : ", ").appendLiteral(values.get(i));
      }
      fragment.append(")");
    }
    if (withNull) {
      fragment.append(" OR " + column + " IS " + dialect.nullKeyword());
    }
    fragment.append(")");
  }

  private Object resolve(final Object value, final Map<String, Object> operands) {
    if (value instanceof ICondition.Parameter) {
      final String name = ((ICondition.Parameter) value).name();
      if (!operands.containsKey(name)) {
        throw new IllegalArgumentException("No value given for the query parameter " + name);
      }
      return operands.get(name);
    }
    return value;
  }

  private String column(final FieldPath path, final String tableAlias) {
    final ISqlFieldDescription field = entityResolver.getField(baseTableName, path);
    if (field.getExternalColumns().size() != 1) {
      throw new IllegalArgumentException("Cannot compare the multi-column field " + path);
    }
    return dialect.quoteIdentifier(tableAlias)
        + "."
        + dialect.quoteIdentifier(field.getSqlColumnNames().get(0));
  }
}
