// Stand-in for the host framework: checks on databases.
package com.ixdaro.database.commons.internal;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/** Database checks. */
public final class DatabaseUtils {

  private DatabaseUtils() {}

  /**
   * Checks that a DirectQuery licence is installed. None can be installed in this stand-in, so
   * this always refuses.
   *
   * @throws IxdaRoRuntimeException always
   */
  public static void checkDirectQueryLicense() {
    throw new IxdaRoRuntimeException(
        "No DirectQuery licence is installed: external databases cannot be created.");
  }
}
