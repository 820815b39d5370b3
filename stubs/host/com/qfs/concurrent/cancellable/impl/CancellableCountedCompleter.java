// Stand-in for the host framework: a counted completer that can be interrupted.
package com.qfs.concurrent.cancellable.impl;

import io.opentelemetry.api.trace.Span;

import java.util.concurrent.CountedCompleter;

/**
 * A {@link CountedCompleter} whose {@link #compute()} runs {@link #computeSafely()} then
 * {@link #tryComplete()}; a throw completes it exceptionally instead. Its normal completion calls
 * {@link #onRegularCompletion}; a failure interrupts its {@link TaskInterruptor}, which runs the
 * registered callbacks, and is passed on to the completer.
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> {

  private static final long serialVersionUID = 1L;

  protected final transient TaskInterruptor interruptor = new TaskInterruptor();

  /** The span current when the task was created. */
  protected final transient Span parentSpan = Span.current();

  protected CancellableCountedCompleter(final CountedCompleter<?> parent) {
    super(parent);
  }

  public TaskInterruptor getInterruptor() {
    return interruptor;
  }

  /** The work of the task; pending counts it adds are released by later completions. */
  protected abstract void computeSafely();

  @Override
  public void compute() {
    final Throwable failure = interruptor.getFailure();
    if (failure != null) {
      completeExceptionally(failure);
      return;
    }
    try {
      computeSafely();
    } catch (Throwable t) {
      completeExceptionally(t);
      return;
    }
    tryComplete();
  }

  @Override
  public final void onCompletion(final CountedCompleter<?> caller) {
    if (isCompletedAbnormally()) {
      return;
    }
    try {
      onRegularCompletion(caller);
    } catch (Throwable t) {
      completeExceptionally(t);
    }
  }

  /** Called when the task and all its pending work completed normally. */
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // Nothing by default
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    interruptor.interrupt(ex);
    return true;
  }
}
