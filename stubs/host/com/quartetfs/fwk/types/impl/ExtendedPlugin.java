// Stand-in for the host framework: a plug-in of classes registered by key.
package com.quartetfs.fwk.types.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.quartetfs.fwk.types.IExtendedPluginValue;
import com.quartetfs.fwk.types.IFactoryValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes implementing {@code T}, registered by key. Subclasses are found by
 * {@link com.quartetfs.fwk.Registry} through {@link java.util.ServiceLoader} on this class.
 */
public class ExtendedPlugin<T extends IExtendedPluginValue> {

  private final Map<String, IFactoryValue<T>> values = new ConcurrentHashMap<>();

  /** Registers the class under the key. */
  public void add(final String key, final String description, final Class<? extends T> clazz) {
    values.put(key, args -> create(clazz, args));
  }

  /** The factory registered under the key, or null. */
  public IFactoryValue<T> valueOf(final String key) {
    return values.get(key);
  }

  private static <T> T create(final Class<? extends T> clazz, final Object... args) {
    for (final Constructor<?> constructor : clazz.getConstructors()) {
      if (accepts(constructor.getParameterTypes(), args)) {
        try {
          return clazz.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
          throw new IxdaRoRuntimeException("Failed to create " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
          throw new IxdaRoRuntimeException("Failed to create " + clazz.getName(), e);
        }
      }
    }
    throw new IxdaRoRuntimeException("No constructor of " + clazz.getName() + " accepts the arguments");
  }

  private static boolean accepts(final Class<?>[] parameterTypes, final Object[] args) {
    if (parameterTypes.length != args.length) {
      return false;
    }
    for (int i = 0; i < args.length; i++) {
      final Class<?> type = parameterTypes[i].isPrimitive()
          ? java.lang.invoke.MethodType.methodType(parameterTypes[i]).wrap().returnType()
          : parameterTypes[i];
      if (args[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }
}
