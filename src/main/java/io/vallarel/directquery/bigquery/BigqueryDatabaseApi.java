/*
 * Connects a BigQuery source for direct query by checking the option map against the allowed
 * option groups, parsing the options into query settings, and building a manager that connects
 * with a credentials file path taken from the url argument. The password argument is not read.
 * Cache reads and writes go to the configuration of the manager built during connectToDatabase.
 */
package io.vallarel.directquery.bigquery;

import com.ixdaro.database.bigquery.api.BigqueryDirectQuerySettings;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

public class BigqueryDatabaseApi extends ASqlDatabaseApi<BigqueryManager> {

  public static final String BIGQUERY_KEY = "BIGQUERY";

  public enum BigQuerySpecificOptions {
    /**
     * This enum is passed to option validation as the BigQuery-specific group, and it lists no
     * keys.
     */
    ;
  }

  /**
   * @param dataManager the {@link DataManager}.
   */
  public BigqueryDatabaseApi(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return BIGQUERY_KEY;
  }

  @Override
  public void connectToDatabase(String url, String password, Map<String, String> options) {
    // This runs before any option is parsed or any manager is built, and the four enum classes
    // name the option groups the map is checked against.
    DirectQueryOptionsUtils.validateOptions(
        options,
        DirectQueryOptionsUtils.BaseOptions.class,
        DirectQueryOptionsUtils.EmulatedVectorsOptions.class,
        DirectQueryOptionsUtils.TimeTravelOptionsLegacy.class,
        BigQuerySpecificOptions.class);

    // Each setting is parsed from the same option map by the parser of its group, so a key absent
    // from the map is left to that parser's handling.
    var settings =
        BigqueryDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(
                DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options))
            .maxSubQueriesAllowedInMultiStepsQuery(
                DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(options))
            .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
            .useAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseUseAutoVectorizer(options))
            .autoVectorizerDelimiter(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseAutoVectorizerDelimiter(options))
            .minThresholdForAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(options))
            .useTimeTravel(
                DirectQueryOptionsUtils.TimeTravelOptionsLegacy.parseUseTimeTravelLegacy(options))
            .build();

    buildManager(() -> new BigqueryManager(dataManager));

    // A null url stays null, and the manager then uses application default credentials. Otherwise
    // the string is read as a filesystem path; for example, a url of "/keys/sa.json" becomes that
    // Path.
    final Path credentialsPath = Optional.ofNullable(url).map(x -> Paths.get(x)).orElse(null);
    getManager().connectToBigquery(credentialsPath, settings);
  }

  @Override
  public Boolean getCache() {
    // This reads the configuration that connectToBigquery stored, so the flag applies to that
    // connection.
    return getManager().config().useCache();
  }

  @Override
  public void setCache(boolean useCache) {
    getManager().config().setUseCache(useCache);
  }
}
