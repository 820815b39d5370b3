// Stand-in for the host framework: finds the registered extended plug-ins.
package com.quartetfs.fwk;

import com.quartetfs.fwk.types.IExtendedPluginValue;
import com.quartetfs.fwk.types.impl.ExtendedPlugin;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/** Access to the extended plug-ins registered as services of {@link ExtendedPlugin}. */
public final class Registry {

  private static final Map<Class<?>, ExtendedPlugin<?>> PLUGINS = new ConcurrentHashMap<>();

  private Registry() {}

  /**
   * The registered plug-in whose values are of the given type, i.e. a subclass of
   * {@code ExtendedPlugin<type>}.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T extends IExtendedPluginValue> ExtendedPlugin<T> getExtendedPlugin(final Class<T> type) {
    return (ExtendedPlugin<T>) PLUGINS.computeIfAbsent(type, Registry::load);
  }

  @SuppressWarnings("rawtypes")
  private static ExtendedPlugin<?> load(final Class<?> type) {
    for (final ExtendedPlugin plugin : ServiceLoader.load(ExtendedPlugin.class)) {
      if (valueType(plugin.getClass()) == type) {
        return plugin;
      }
    }
    throw new IllegalArgumentException("No extended plug-in registered for " + type.getName());
  }

  private static Type valueType(final Class<?> pluginClass) {
    for (Class<?> c = pluginClass; c != ExtendedPlugin.class && c != null; c = c.getSuperclass()) {
      final Type superclass = c.getGenericSuperclass();
      if (superclass instanceof ParameterizedType
          && ((ParameterizedType) superclass).getRawType() == ExtendedPlugin.class) {
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
      }
    }
    return null;
  }
}
