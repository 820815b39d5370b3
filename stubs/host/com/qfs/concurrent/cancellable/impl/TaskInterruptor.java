// Stand-in for the host framework: interruption state of a cancellable task.
package com.qfs.concurrent.cancellable.impl;

import com.qfs.util.IInterruptionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Holds the failure that interrupted a task. The first {@link #interrupt} records it and runs the
 * registered callbacks once; later calls do nothing.
 */
public class TaskInterruptor implements IInterruptionChecker {

  private final List<Runnable> callbacks = new ArrayList<>();
  private volatile Throwable failure;

  /** Runs the callback on interruption, or at once when already interrupted. */
  public void registerCallbackOnInterruption(final Runnable callback) {
    synchronized (this) {
      if (failure == null) {
        callbacks.add(callback);
        return;
      }
    }
    callback.run();
  }

  /** Records the failure (a cancellation when null) and runs the callbacks. */
  public void interrupt(final Throwable cause) {
    final List<Runnable> toRun;
    synchronized (this) {
      if (failure != null) {
        return;
      }
      failure = cause != null ? cause : new CancellationException("Interrupted");
      toRun = List.copyOf(callbacks);
      callbacks.clear();
    }
    for (final Runnable callback : toRun) {
      try {
        callback.run();
      } catch (RuntimeException e) {
        failure.addSuppressed(e);
      }
    }
  }

  public boolean isInterrupted() {
    return failure != null;
  }

  /** The failure that interrupted the task, or null. */
  public Throwable getFailure() {
    return failure;
  }

  @Override
  public void checkInterruption() {
    final Throwable cause = failure;
    if (cause != null) {
      final CancellationException exception = new CancellationException("The task was interrupted");
      exception.initCause(cause);
      throw exception;
    }
  }
}
