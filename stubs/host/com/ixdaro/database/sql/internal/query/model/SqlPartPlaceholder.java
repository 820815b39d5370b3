// Stand-in for the host framework: a placeholder for a column expression.
package com.ixdaro.database.sql.internal.query.model;

import java.util.List;

/** Stands for the column expression at {@code index}. */
public record SqlPartPlaceholder(int index) implements ISqlPart {

  @Override
  public String render(List<String> columns) {
    return columns.get(index);
  }
}
