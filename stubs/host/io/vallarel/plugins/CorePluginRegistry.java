// Stand-in for the host framework: the list of plug-ins registered with the host.
package io.vallarel.plugins;

import io.vallarel.directquery.plugin.DirectQueryPlugin;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered plug-ins, in registration order (a plug-in registered twice appears twice). */
public final class CorePluginRegistry {

  private static final List<DirectQueryPlugin> PLUGINS = new CopyOnWriteArrayList<>();

  private CorePluginRegistry() {}

  public static void register(DirectQueryPlugin plugin) {
    PLUGINS.add(plugin);
  }

  public static List<DirectQueryPlugin> getPlugins() {
    return List.copyOf(PLUGINS);
  }
}
