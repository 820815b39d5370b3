// Stand-in for the host framework: a cancellable completer that waits for child tasks.
package com.qfs.concurrent.cancellable.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;

/**
 * A cancellable completer with children: each child adds one pending count, and interrupting
 * this task (a failure does) interrupts every child.
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

  private static final long serialVersionUID = 1L;

  private final transient List<CancellableCountedCompleter<?>> children = new CopyOnWriteArrayList<>();

  protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> parent) {
    super(parent);
    interruptor.registerCallbackOnInterruption(
        () -> children.forEach(c -> c.getInterruptor().interrupt(interruptor.getFailure())));
  }

  /** Registers a child (whose completer is this task) before it runs. */
  public void addChild(final CancellableCountedCompleter<?> child) {
    addToPendingCount(1);
    children.add(child);
    if (interruptor.isInterrupted()) {
      child.getInterruptor().interrupt(interruptor.getFailure());
    }
  }
}
