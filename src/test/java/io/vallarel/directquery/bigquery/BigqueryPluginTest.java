/*
 * Checks BigqueryPlugin.init. After init, a factory under BIGQUERY builds a BigqueryDatabaseApi,
 * and a later call leaves an already registered factory in place. Each call appends the plugin
 * instance to CorePluginRegistry.
 */
package io.vallarel.directquery.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.plugins.CorePluginRegistry;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class BigqueryPluginTest {

  @Test
  void initRegistersTheFactoryOnceAndThePluginOnEveryCall() {
    BigqueryPlugin.init();
    Function<DataManager, ? extends ASqlDatabaseApi<?>> factory =
        ExternalDatabaseApiFactoryRegistry.getApiFactory("BIGQUERY");
    assertEquals("BIGQUERY", assertInstanceOf(BigqueryDatabaseApi.class, factory.apply(new DataManager())).getKey());
    int plugins = CorePluginRegistry.getPlugins().size();
    Function<DataManager, BigqueryDatabaseApi> other = BigqueryDatabaseApi::new;
    // Another factory is put under BIGQUERY to see that init keeps it; finally restores the first
    // so later tests find it.
    ExternalDatabaseApiFactoryRegistry.registerApiFactory("BIGQUERY", other);
    try {
      BigqueryPlugin.init();
      assertSame(other, ExternalDatabaseApiFactoryRegistry.getApiFactory("BIGQUERY"));
    } finally {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory("BIGQUERY", factory);
    }
    List<DirectQueryPlugin> registered = CorePluginRegistry.getPlugins();
    // Plugins were counted after the first call, so the second adds exactly one, at the end.
    assertEquals(plugins + 1, registered.size());
    assertSame(BigqueryPlugin.INSTANCE, registered.get(plugins));
  }
}
