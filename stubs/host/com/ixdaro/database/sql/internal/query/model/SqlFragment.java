// Stand-in for the host framework: SQL text under construction with its named parameters.
package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL text in which every literal is a parameter (named p0, p1...); the dialect writes the
 * parameter references when the SQL is rendered.
 */
public class SqlFragment {

  /** Text, or a {@link Parameter} reference. */
  private final List<Object> pieces = new ArrayList<>();

  private final Map<String, Object> parameters = new LinkedHashMap<>();

  private record Parameter(String name) {}

  public SqlFragment append(final String text) {
    pieces.add(text);
    return this;
  }

  /** Appends a reference to a new parameter holding {@code value}. */
  public SqlFragment appendLiteral(final Object value) {
    final String name = "p" + parameters.size();
    parameters.put(name, value);
    pieces.add(new Parameter(name));
    return this;
  }

  /** The SQL, with parameter references as the dialect writes them. */
  public String getSql(final ISqlDialect dialect) {
    final StringBuilder sql = new StringBuilder();
    for (final Object piece : pieces) {
      if (piece instanceof Parameter) {
        sql.append(
            dialect.literalParameterType() == ISqlDialect.LiteralParameterType.NAMED
                ? dialect.namedParameterPrefix() + ((Parameter) piece).name()
                : dialect.positionalParameterName());
      } else {
        sql.append(piece);
      }
    }
    return sql.toString();
  }

  /** The parameters in the order they appear in the SQL. */
  public Map<String, Object> getParameters() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }
}
