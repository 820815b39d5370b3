// Stand-in for the host framework: fixed SQL text.
package com.ixdaro.database.sql.internal.query.model;

import java.util.List;

/** Fixed SQL text. */
public record SqlPartString(String text) implements ISqlPart {

  @Override
  public String render(List<String> columns) {
    return text;
  }
}
