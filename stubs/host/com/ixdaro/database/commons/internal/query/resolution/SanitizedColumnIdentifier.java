// Stand-in for the host framework: the name of a result column.
package com.ixdaro.database.commons.internal.query.resolution;

import java.util.Locale;

/** A result column name (a sanitized alias); names differing only in case are equal, as in SQL. */
public final class SanitizedColumnIdentifier {

  private final String name;

  public SanitizedColumnIdentifier(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof SanitizedColumnIdentifier
        && ((SanitizedColumnIdentifier) o).name.equalsIgnoreCase(name);
  }

  @Override
  public int hashCode() {
    return name.toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
