package com.ixdaro.arrow.write;

import com.qfs.store.Types;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.types.IFactoryValue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.arrow.memory.RootAllocator;

/**
 * Utility class for Arrow vectors.
 *
 */
public class ArrowVectorsUtil {

  private ArrowVectorsUtil() {
  }

  /**
   * A single allocator is shared by every feeder built here, and its Long.MAX_VALUE limit sets no
   * practical cap.
   */
  protected static final RootAllocator allocator = new RootAllocator(Long.MAX_VALUE);

  protected static final Logger LOGGER = Logger.getLogger(ArrowVectorsUtil.class.getSimpleName());

  /**
   * Return the "Arrow" feeder for the corresponding data type.
   *
   * @param name name of the vector
   * @param type the type code.
   * @return "Arrow" feeder.
   */
  public static IArrowVectorFeeder createVector(String name, String type) {
    // The type key is looked up among IArrowVectorFeeder plugins. An unknown key falls back to a
    // string feeder and is logged at INFO.
    IFactoryValue<IArrowVectorFeeder> arrowVectorFeederFactory = Registry.getExtendedPlugin(
      IArrowVectorFeeder.class).valueOf(type);

    if (arrowVectorFeederFactory != null) {
      return arrowVectorFeederFactory.create(allocator, name);
    } else if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info("No Arrow vector feeder found for " + type + ", creating a " + StringArrowVectorFeeder.class.getSimpleName() + " instead.");
    }

    return new StringArrowVectorFeeder(allocator, name);
  }

  /**
   * Return the "plugin key" corresponding to the specified class.
   *
   * @param type type.
   * @return The "plugin key" corresponding to the type.
   */
  public static String getPluginKeyFrom(Class<?> type) {
    // For example, LocalDate.class gives "LocalDate". These keys must equal the PLUGIN_KEY a
    // feeder reports, or createVector will not find it.
    return type.getSimpleName();
  }

  /**
   * Return the "plugin key" corresponding to the specified data type (see {@link com.qfs.store.Types}).
   *
   * @param dataType Type (see {@link com.qfs.store.Types})
   * @return The "plugin key" corresponding to the given data type.
   */
  public static String getPluginKeyFrom(int dataType) {
    return Types.getTypeString(dataType);
  }

}
