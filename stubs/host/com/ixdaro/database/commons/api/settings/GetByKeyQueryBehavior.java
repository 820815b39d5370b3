// Stand-in for the host framework: what a get-by-key query on an external database does.
package com.ixdaro.database.commons.api.settings;

/** Behaviour of a get-by-key query, which costs one remote query per key. */
public enum GetByKeyQueryBehavior {
  /** Run it. */
  RUN,
  /** Log a warning, then run it. */
  WARN,
  /** Refuse it. */
  FAIL
}
