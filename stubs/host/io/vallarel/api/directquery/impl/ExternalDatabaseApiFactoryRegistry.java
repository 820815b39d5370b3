// Stand-in for the host framework: the registry of external database API factories.
package io.vallarel.api.directquery.impl;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Factories of database APIs, by database key (e.g. {@code BIGQUERY}). */
public final class ExternalDatabaseApiFactoryRegistry {

  private static final Map<String, Function<DataManager, ? extends ASqlDatabaseApi<?>>> FACTORIES =
      new ConcurrentHashMap<>();

  private ExternalDatabaseApiFactoryRegistry() {}

  public static boolean containsKey(String key) {
    return FACTORIES.containsKey(key);
  }

  public static void registerApiFactory(
      String key, Function<DataManager, ? extends ASqlDatabaseApi<?>> factory) {
    FACTORIES.put(key, factory);
  }

  /** The factory registered under the key, or null. */
  public static Function<DataManager, ? extends ASqlDatabaseApi<?>> getApiFactory(String key) {
    return FACTORIES.get(key);
  }
}
