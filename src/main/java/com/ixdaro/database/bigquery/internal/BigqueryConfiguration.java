package com.ixdaro.database.bigquery.internal;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.bigquery.api.BigqueryDirectQuerySettings;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlDialect;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlFlavor;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.google.cloud.bigquery.BigQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Configuration for {@link BigqueryDatabase}. */
public class BigqueryConfiguration extends ASqlConfiguration {

  /** The name used to qualify a direct query as a Bigquery copy. */
  public static final String BIGQUERY_QUALIFIER = "bigquery";

  /** List of functions that will be added to every Bigquery configuration. */
  private static final List<ISqlAggregationFunction> ADDITIONAL_FUNCTIONS = new ArrayList<>();

  /** Connection to the database, wrapped in the BigQuery Java client library class. */
  private final BigQuery bigquery;

  /** Objects loaded in memory will be cached when true. */
  private boolean useCache = true;

  /** User provided settings. */
  private BigqueryDirectQuerySettings settings;

  /**
   * Creates an instance with the provided Bigquery connection.
   *
   * @param bigquery the connection to the database, wrapped in the BigQuery Java client library
   *     class
   * @param settings the settings for direct query with Bigquery
   */
  public BigqueryConfiguration(BigQuery bigquery, BigqueryDirectQuerySettings settings) {
    // The dialect is fixed for every instance, and getSqlFlavor passes this inherited sqlDialect
    // on to each flavor it builds.
    super(BigquerySqlDialect.INSTANCE);
    this.bigquery = bigquery;
    this.settings = settings;

    // adds all global functions as aggregation functions
    ADDITIONAL_FUNCTIONS.forEach(this::addAggregationFunction);
  }

  /**
   * Whether the cache is used to speed up query creation.<br>
   * Caching the tables and table key ranges is accelerating query creation.
   *
   * @return True if the cache is used for this store, false otherwise.
   */
  public boolean useCache() {
    return useCache;
  }

  /**
   * Configures the usage of a cache to store instances in order to speed up queries creation.
   *
   * @param useCache True to use the cache, false otherwise.
   * @see BigqueryConfiguration#useCache()
   */
  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  /**
   * Creates the {@link DatabaseId} of the {@link BigqueryDatabase}.
   *
   * @return The database id.
   */
  public static DatabaseId createDatabaseId() {
    return DatabaseId.create(BIGQUERY_QUALIFIER);
  }

  @Override
  public ISqlFlavor getSqlFlavor() {
    // Map.copyOf takes an unmodifiable snapshot, so functions added to this configuration
    // afterwards reach only flavors built later. A new flavor is built on every call.
    return new BigquerySqlFlavor(Map.copyOf(getAggregationFunctionMap()), sqlDialect);
  }

  /**
   * Use local {@link BigqueryConfiguration#addAggregationFunction}.
   *
   * <p>Adds an aggregation function to all future instances of {@link BigqueryConfiguration}.
   *
   * @param aggregationFunction The aggregation function.
   */
  @Deprecated(since = "6.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "true", rationale = "Use the non-static #addAggregationFunction() method")
  public static void addGlobalAggregationFunction(ISqlAggregationFunction aggregationFunction) {
    // The function goes into a static list shared by all configurations. Only instances
    // constructed after this call copy it in; existing ones never see it.
    ADDITIONAL_FUNCTIONS.add(aggregationFunction);
  }

  public BigQuery getBigquery() {
    return bigquery;
  }

  @Override
  public BigqueryDirectQuerySettings getSettings() {
    return settings;
  }

  /**
   * Settings are mutable, and getSettings returns the current value, so readers such as the
   * discoverer use whatever was set last.
   */
  public void setSettings(BigqueryDirectQuerySettings settings) {
    this.settings = settings;
  }
}
