// Stand-in for the host framework: a count of things, for query statistics.
package com.ixdaro.database.commons.internal.observability;

import lombok.Value;

/** A number of streams, batches or rows. */
@Value
public class ObjectCount {
  CountedObject object;
  long count;

  @Override
  public String toString() {
    return count + " " + object.getPlural();
  }
}
