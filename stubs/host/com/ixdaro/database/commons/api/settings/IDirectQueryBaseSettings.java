// Stand-in for the host framework: the settings every DirectQuery connection has.
package com.ixdaro.database.commons.api.settings;

import java.time.Duration;

/** Base DirectQuery settings. */
public interface IDirectQueryBaseSettings {

  /** Longest time a query may run on the external database. */
  Duration externalDatabaseQueryTimeout();

  /** Most sub-queries a multi-step query may be split into. */
  int maxSubQueriesAllowedInMultiStepsQuery();

  /** What to do when a get-by-key query reaches the external database. */
  GetByKeyQueryBehavior getByKeyBehavior();
}
