// Stand-in for the host framework: what an observed count counts.
package com.ixdaro.database.commons.internal.observability;

/** Things counted in query statistics. */
public enum CountedObject {
  STREAM("streams"),
  BATCH("batches"),
  ROW("rows");

  private final String plural;

  CountedObject(String plural) {
    this.plural = plural;
  }

  public String getPlural() {
    return plural;
  }
}
