/*
 * Manages one BigQuery connection. connectToBigquery resolves credentials, builds a client, wraps
 * it with the direct-query settings in a configuration, registers extra aggregation functions and
 * hands the result to the base manager. Table discovery, table listing and project lookup all read
 * that configuration through config(), so they follow a connect. Discovery converts the table id
 * to the client library's form before asking the discoverer. Listing walks every dataset and then
 * each dataset's tables.
 */
package io.vallarel.directquery.bigquery;

import com.ixdaro.database.bigquery.api.BigqueryDirectQuerySettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDiscoverer;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.qfs.fwk.services.BadArgumentException;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BigqueryManager extends ASqlDatabaseManager<BigqueryConfiguration> {

  /**
   * Constructor.
   *
   * @param dataManager the data manager
   */
  public BigqueryManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(BigqueryConfiguration configuration) {
    return new BigqueryDatabaseHolder(configuration);
  }

  @Override
  protected SqlDataTable discover(SqlTableId table) {
    return BigqueryDiscoverer.fromTableId(config(), toInternalTableId(table));
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // The connection is from a single project so the result always has a single key.
    Page<Dataset> datasetsResponse = config().getBigquery().listDatasets();

    // iterateAll fetches every page of datasets and tables. The table ids are flattened into one
    // stream and grouped by dataset name; for example, tables a and b in dataset d1 and table c in
    // d2 give {d1=[a, b], d2=[c]}. A dataset with no tables gets no entry, because the grouping
    // only sees table ids.
    Map<String, List<String>> projectTables =
        toStream(datasetsResponse.iterateAll())
            .flatMap(dataset -> toStream(config().getBigquery().listTables(dataset.getDatasetId()).iterateAll()))
            .map(TableInfo::getTableId)
            .collect(
                Collectors.groupingBy(
                    TableId::getDataset,
                    Collectors.mapping(TableId::getTable, Collectors.toUnmodifiableList())));

    // The grouping is nested under the client's project id to give the project, dataset and tables
    // shape, and Map.of makes the outer map immutable.
    return Map.of(projectId(), projectTables);
  }

  /**
   * Connect to Bigquery with the given parameters.
   *
   * @param credentialsPath path to the credentials of the service account to use.
   * @param dqSettings the {@link BigqueryDirectQuerySettings}.
   */
  public void connectToBigquery(Path credentialsPath, BigqueryDirectQuerySettings dqSettings) {
    GoogleCredentials credentials = parseCredentials(credentialsPath);

    // Only credentials are set on the builder, so the project id later used by listTables is left
    // to the library's default resolution.
    BigQuery bigQuery =
        BigQueryOptions.newBuilder()
            .setCredentials(credentials)
            .build()
            .getService();

    BigqueryConfiguration bigqueryConfiguration = new BigqueryConfiguration(bigQuery, dqSettings);

    // Register the sum-product and single-value aggregation functions.
    DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
        key -> bigqueryConfiguration.addAggregationFunction(new SqlSumProductAggregationFunction(key)));
    bigqueryConfiguration.addAggregationFunction(new SingleValueSqlAggregationFunction());

    // The finished configuration, with its extra aggregation functions, is handed to the base
    // manager.
    setConnection(bigqueryConfiguration);
  }

  private String projectId() {
    return config().getBigquery().getOptions().getProjectId();
  }

  private GoogleCredentials parseCredentials(Path credentialPath) {
    try {
      if (credentialPath == null) {
        return GoogleCredentials.getApplicationDefault();
      } else {
        // Try-with-resources closes the file stream once the credentials are parsed, whether
        // parsing succeeds or throws.
        try (InputStream credentials = Files.newInputStream(credentialPath)) {
          return GoogleCredentials.fromStream(credentials);
        }
      }
    } catch (IOException e) {
      // Any IOException, from opening or parsing the file or from the default credential lookup,
      // is wrapped with a message naming the source that was tried.
      throw new BadArgumentException(
          "Cannot connect to BigQuery using "
              + (credentialPath == null
                  ? "application default credentials"
                  : credentialPath.toString()),
          e);
    }
  }

  private static <T> Stream<T> toStream(Iterable<T> iterable) {
    // The stream is sequential, so paged results are consumed in order on the calling thread.
    return StreamSupport.stream(iterable.spliterator(), false);
  }

  private TableId toInternalTableId(SqlTableId externalTableId) {
    // Catalog, schema and table name become the project, dataset and table of the BigQuery
    // TableId; for example, p.d.t maps to project p, dataset d and table t.
    return TableId.of(externalTableId.getCatalog(), externalTableId.getSchema(), externalTableId.getTableName());
  }
}
