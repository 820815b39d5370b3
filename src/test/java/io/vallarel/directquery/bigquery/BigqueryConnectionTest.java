/*
 * Tests connecting the BigQuery database API: option strings become typed settings, connecting
 * adds SQL aggregation functions, the signed-in client lists the seeded datasets and tables, and
 * the cache flag is one value shared by the API and its configuration. The refusal test shows the
 * order of checks. An unknown option fails before a manager exists, and unreadable credentials
 * fail after it exists but before it has a configuration. Creating the database must stop at the
 * licence check. sortedNames makes listings comparable whatever order they come back in.
 */
package io.vallarel.directquery.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.bigquery.BigqueryTestSupport;
import com.ixdaro.database.bigquery.api.BigqueryDirectQuerySettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDiscoverer;
import com.ixdaro.database.commons.api.settings.GetByKeyQueryBehavior;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.dic.provider.impl.DomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.qfs.fwk.services.BadArgumentException;
import io.vallarel.DataManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import standin.bigquery.BigqueryStandIn;

/** Connect, cache flag, list tables and create the database (issue 4). */
class BigqueryConnectionTest {

  /** The seed's datasets and tables (stubs/bigquery/seed.sql). */
  private static final Map<String, List<String>> SEED_TABLES =
      Map.of(
          "hr", List.of("departments", "employees", "open_positions"),
          "sales", List.of("orders", "products", "regions"));

  /**
   * Options arrive as strings and must be parsed, e.g. "42" into Duration.ofSeconds(42) and "fail"
   * into GetByKeyQueryBehavior.FAIL. Settings that are not passed must match the builder's
   * defaults for the equality below to hold.
   */
  @Test
  void connectWithCredentialsFileParsesOptionsAndAddsFunctions() throws Exception {
    final BigqueryDatabaseApi api =
        BigqueryTestSupport.connect(
            Map.of(
                "EXTERNAL_DATABASE_QUERY_TIMEOUT", "42",
                "MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY", "7",
                "GET_BY_KEY_BEHAVIOR", "fail",
                "USE_AUTO_VECTORIZER", "false",
                "AUTO_VECTORIZER_DELIMITER", "#",
                "MIN_THRESHOLD_FOR_AUTO_VECTORIZER", "5",
                "USE_TIME_TRAVEL", "true"));
    final BigqueryConfiguration config = api.getManager().config();
    final BigqueryDirectQuerySettings expected =
        BigqueryDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(Duration.ofSeconds(42))
            .maxSubQueriesAllowedInMultiStepsQuery(7)
            .getByKeyBehavior(GetByKeyQueryBehavior.FAIL)
            .useAutoVectorizer(false)
            .autoVectorizerDelimiter("#")
            .minThresholdForAutoVectorizer(5)
            .useTimeTravel(true)
            .build();
    assertEquals(expected, config.getSettings());
    // Both functions must be found by their keys in the flavour once connected.
    assertInstanceOf(
        SqlSumProductAggregationFunction.class,
        config.getSqlFlavor().getAggregationFunction("SUM_PRODUCT"));
    assertInstanceOf(
        SingleValueSqlAggregationFunction.class,
        config.getSqlFlavor().getAggregationFunction(SingleValueSqlAggregationFunction.KEY));
    // The client is signed in: the listing is the seed's, as dataset -> table ids.
    final Map<String, List<SqlTableId>> ids = BigqueryDiscoverer.listTables(config);
    // sortedNames sorts the table names and the datasets, so listing order does not matter.
    assertEquals(SEED_TABLES, sortedNames(ids, SqlTableId::getTableName));
    // Each id is three-part: the project as catalog and the dataset it was listed under as schema.
    ids.forEach(
        (dataset, tables) ->
            tables.forEach(
                id -> {
                  assertEquals(BigqueryTestSupport.PROJECT, id.getCatalog());
                  assertEquals(dataset, id.getSchema());
                }));

    // The cache starts on. The flag is then written through the API and read from the
    // configuration, and then the reverse.
    assertTrue(api.getCache());
    api.setCache(false);
    assertFalse(config.useCache());
    assertFalse(api.getCache());
    config.setUseCache(true);
    assertTrue(api.getCache());
  }

  /**
   * Connects with a null credentials path and no options. start does nothing when the servers
   * already run, so calling it here is harmless after other tests.
   */
  @Test
  void connectWithDefaultCredentialsListsProjectDatasetTables() throws Exception {
    BigqueryStandIn.start();
    final BigqueryDatabaseApi api = new BigqueryDatabaseApi(new DataManager());
    api.connectToDatabase(null, null, Map.of());
    final Map<String, Map<String, List<String>>> tables = api.getManager().listTables();
    // Exactly one project must be listed.
    assertEquals(List.of(BigqueryTestSupport.PROJECT), List.copyOf(tables.keySet()));
    assertEquals(SEED_TABLES, sortedNames(tables.get(BigqueryTestSupport.PROJECT), t -> t));
  }

  @Test
  void badOptionsAndCredentialsAreRefused() {
    final BigqueryDatabaseApi api = new BigqueryDatabaseApi(new DataManager());
    // The unknown option wins over the missing credentials file. The message must name the bad key
    // and also contain USE_TIME_TRAVEL, a valid key.
    final BadArgumentException unknown =
        assertThrows(
            BadArgumentException.class,
            () -> api.connectToDatabase("missing.json", null, Map.of("NO_SUCH_OPTION", "1")));
    assertTrue(unknown.getMessage().contains("NO_SUCH_OPTION"), unknown.getMessage());
    assertTrue(unknown.getMessage().contains("USE_TIME_TRAVEL"), unknown.getMessage());
    assertNull(api.getManager());

    final String path = "stubs/bigquery/no-such-credentials.json";
    final BadArgumentException unreadable =
        assertThrows(
            BadArgumentException.class, () -> api.connectToDatabase(path, null, Map.of()));
    assertTrue(unreadable.getMessage().contains(path), unreadable.getMessage());
    // A manager now exists but has no configuration: options are checked before the manager is
    // made, credentials after.
    assertNull(api.getManager().config());
  }

  @Test
  void creatingTheDatabaseEndsInTheLicenceRefusal() throws Exception {
    // The holder must be the BigQuery one. createDatabase, given a fresh database id and a new
    // dictionary provider, must then throw the licence refusal.
    final BigqueryManager manager = BigqueryTestSupport.connect(Map.of()).getManager();
    assertInstanceOf(BigqueryDatabaseHolder.class, manager.getDatabaseHolder());
    final DomainDictionaryProvider dictionaries = new DomainDictionaryProvider();
    final CreationContext context =
        new CreationContext(BigqueryConfiguration.createDatabaseId(), dictionaries);
    final IxdaRoRuntimeException refusal =
        assertThrows(IxdaRoRuntimeException.class, () -> manager.createDatabase(context));
    assertTrue(refusal.getMessage().contains("No DirectQuery licence"), refusal.getMessage());
  }

  /**
   * The function turns each element into its name, so both SqlTableId and string listings compare
   * with SEED_TABLES.
   */
  private static <T> Map<String, List<String>> sortedNames(
      Map<String, List<T>> tables, Function<T, String> name) {
    final Map<String, List<String>> sorted = new TreeMap<>();
    tables.forEach(
        (dataset, list) ->
            sorted.put(dataset, list.stream().map(name).sorted().collect(Collectors.toList())));
    return sorted;
  }
}
