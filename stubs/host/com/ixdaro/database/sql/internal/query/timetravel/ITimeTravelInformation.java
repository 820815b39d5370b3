// Stand-in for the host framework: the instant at which queries read the external tables.
package com.ixdaro.database.sql.internal.query.timetravel;

import java.time.Instant;

/** Where queries travel to in time. */
public interface ITimeTravelInformation {

  /** The instant at which the tables are read. */
  Instant getTimestamp();
}
