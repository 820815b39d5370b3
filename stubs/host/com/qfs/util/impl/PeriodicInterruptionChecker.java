// Stand-in for the host framework: checks the thread's interruption every so many calls.
package com.qfs.util.impl;

import com.qfs.util.IInterruptionChecker;

import java.util.concurrent.CancellationException;

/** Checks the current thread's interrupt flag once every {@code period + 1} calls. */
public class PeriodicInterruptionChecker implements IInterruptionChecker {

  private final int period;
  private int count;

  public PeriodicInterruptionChecker(final int period) {
    this.period = period;
  }

  @Override
  public void checkInterruption() {
    if (++count > period) {
      count = 0;
      if (Thread.currentThread().isInterrupted()) {
        throw new CancellationException("The thread was interrupted");
      }
    }
  }
}
