// Stand-in for the host framework: an amount of data, for query statistics.
package com.ixdaro.database.commons.internal.observability;

import lombok.Value;

/** A size in bytes, printed in the largest binary unit that keeps it at least 1. */
@Value
public class DataSize {
  long bytes;

  @Override
  public String toString() {
    final String[] units = {"B", "KiB", "MiB", "GiB", "TiB"};
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? bytes + " B" : String.format("%.1f %s", value, units[unit]);
  }
}
