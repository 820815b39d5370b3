// Stand-in for the host framework: gives the time-travel information of a data version.
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import java.util.Collection;

/** Takes snapshots of the external tables' state. */
public interface ITimeTravelService {

  /** The time-travel information for queries starting now. */
  ITimeTravelInformation takeTimeTravelInformationSnapshot();

  /** A service giving instants. */
  interface ITimestampTimeTravelService extends ITimeTravelService {}

  /** Asks the external database when the given tables last changed. */
  interface ITimeTravelTimestampFetcher {

    TimeTravelExternalTimestampInformation fetchTimeTravelInformation(
        Collection<NamedExternalTable> externalTables);
  }
}
