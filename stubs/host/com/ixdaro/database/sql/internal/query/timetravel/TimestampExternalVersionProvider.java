// Stand-in for the host framework: time travel by instant, asked from the external database.
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import java.util.Collection;
import java.util.List;

/** Each snapshot asks the fetcher for the instant of the given tables' latest change. */
public class TimestampExternalVersionProvider
    implements ITimeTravelService.ITimestampTimeTravelService {

  private final Collection<NamedExternalTable> tables;
  private final ITimeTravelService.ITimeTravelTimestampFetcher fetcher;

  public TimestampExternalVersionProvider(
      Collection<NamedExternalTable> tables,
      ITimeTravelService.ITimeTravelTimestampFetcher fetcher) {
    this.tables = List.copyOf(tables);
    this.fetcher = fetcher;
  }

  @Override
  public TimeTravelExternalTimestampInformation takeTimeTravelInformationSnapshot() {
    return fetcher.fetchTimeTravelInformation(tables);
  }
}
