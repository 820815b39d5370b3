package com.ixdaro.database.bigquery;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.BigqueryVersionAccessor;
import com.ixdaro.database.bigquery.private_.query.timetravel.BigqueryTimeTravelFetcher;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.query.timetravel.TimestampExternalVersionProvider;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.dic.provider.impl.DomainDictionaryProvider;
import io.vallarel.DataManager;
import io.vallarel.directquery.bigquery.BigqueryDatabaseApi;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import standin.bigquery.BigqueryStandIn;

/**
 * Connects to the BigQuery stand-in and builds a data version the way the host does behind the
 * licence check (as the private factories of BigqueryDatabase do).
 */
public final class BigqueryTestSupport {

  public static final String PROJECT = "standin-project";

  private BigqueryTestSupport() {}

  /** Starts the stand-in and connects with its credentials file and the given options. */
  public static BigqueryDatabaseApi connect(Map<String, String> options) throws Exception {
    BigqueryStandIn.start();
    final BigqueryDatabaseApi api = new BigqueryDatabaseApi(new DataManager());
    api.connectToDatabase("stubs/bigquery/credentials.json", null, options);
    return api;
  }

  /** Discovers a table of the stand-in's project. */
  public static SqlDataTable discover(BigqueryDatabaseApi api, String dataset, String table) {
    return api.getManager().discoverTable(new SqlTableId(PROJECT, dataset, table));
  }

  /** Builds the master head of a version accessor over the given tables. */
  public static BigqueryDataVersion version(BigqueryDatabaseApi api, List<SqlDataTable> tables) {
    final BigqueryConfiguration configuration = api.getManager().config();
    final SqlDataSchema schema = SqlDataSchema.builder().tables(tables).build();
    final DomainDictionaryProvider dictionaries = new DomainDictionaryProvider();
    final CreationContext context =
        new CreationContext(BigqueryConfiguration.createDatabaseId(), dictionaries);
    return new BigqueryVersionAccessor(
            schema,
            context,
            dictionaries,
            (epoch, s, dictionaryProvider) ->
                new BigqueryDataVersion(
                    configuration,
                    s,
                    epoch,
                    dictionaryProvider,
                    ts ->
                        new TimestampExternalVersionProvider(
                            TimeTravelServiceUtils.extractTableNames(ts),
                            new BigqueryTimeTravelFetcher(configuration))))
        .getMasterHead();
  }

  /** Connects with default options and builds a version over one discovered table, changed by f. */
  public static BigqueryDataVersion version(
      String dataset, String table, UnaryOperator<SqlDataTable> f) throws Exception {
    final BigqueryDatabaseApi api = connect(Map.of());
    return version(api, List.of(f.apply(discover(api, dataset, table))));
  }
}
