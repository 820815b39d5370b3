// Stand-in for the host framework: checks whether running work was interrupted.
package com.qfs.util;

/** Checks whether the running work must stop. */
public interface IInterruptionChecker {

  /** Throws an unchecked exception when the work was interrupted. */
  void checkInterruption();
}
