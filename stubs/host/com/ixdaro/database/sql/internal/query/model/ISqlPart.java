// Stand-in for the host framework: one piece of a SQL expression.
package com.ixdaro.database.sql.internal.query.model;

import java.util.List;

/** A piece of SQL: fixed text or a placeholder for a column expression. */
public interface ISqlPart {

  /**
   * @param columns the column expressions that the placeholders stand for, by index
   * @return the SQL text of this part
   */
  String render(List<String> columns);

  /** Renders parts one after the other. */
  static String render(List<? extends ISqlPart> parts, List<String> columns) {
    final StringBuilder sb = new StringBuilder();
    parts.forEach(p -> sb.append(p.render(columns)));
    return sb.toString();
  }
}
