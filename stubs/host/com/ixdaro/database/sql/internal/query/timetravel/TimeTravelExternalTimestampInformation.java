// Stand-in for the host framework: time-travel information given as an instant.
package com.ixdaro.database.sql.internal.query.timetravel;

import java.time.Instant;
import lombok.Value;

/** Tables are read as they were at {@link #getTimestamp()}. */
@Value
public class TimeTravelExternalTimestampInformation implements ITimeTravelInformation {
  Instant timestamp;
}
