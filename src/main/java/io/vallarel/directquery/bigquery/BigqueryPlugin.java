/*
 * Provides a single plugin instance. Its init method registers a factory that creates a
 * BigqueryDatabaseApi for the BIGQUERY key, then registers the plugin itself with the core
 * registry. The key check means a repeated init call leaves any existing factory in place.
 */
package io.vallarel.directquery.bigquery;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

public class BigqueryPlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery BigQuery";
  public static final BigqueryPlugin INSTANCE = new BigqueryPlugin();

  private BigqueryPlugin() {}

  /**
   * Register the Bigquery database API factory (if not already done) and the plugin in Vallarel.
   */
  public static void init() {
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(BigqueryDatabaseApi.BIGQUERY_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
              BigqueryDatabaseApi.BIGQUERY_KEY, BigqueryDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
