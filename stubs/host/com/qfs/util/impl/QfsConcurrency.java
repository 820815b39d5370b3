// Stand-in for the host framework: helpers to run tasks in fork/join pools.
package com.qfs.util.impl;

import com.qfs.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/** Helpers to run tasks in fork/join pools. */
public final class QfsConcurrency {

  private QfsConcurrency() {}

  /** Whether the current thread is a worker of the pool. */
  public static boolean inPool(final ForkJoinPool pool) {
    return ForkJoinTask.getPool() == pool;
  }

  /** Forks the task when running in the pool, submits it to the pool otherwise. */
  public static void runInPool(final ForkJoinPool pool, final ForkJoinTask<?> task) {
    if (inPool(pool)) {
      task.fork();
    } else {
      pool.execute(task);
    }
  }

  /** Submits the task to the pool. */
  public static void submitInPool(final ForkJoinPool pool, final ForkJoinTask<?> task) {
    pool.execute(task);
  }

  /**
   * Completes the task in a thread of the pool: exceptionally with its interruptor's failure when
   * it was interrupted, otherwise through {@link CountedCompleter#tryComplete()}.
   */
  public static void completeInPool(final ForkJoinPool pool, final CancellableCountedCompleter<?> task) {
    pool.execute(
        () -> {
          final Throwable failure = task.getInterruptor().getFailure();
          if (failure != null) {
            task.completeExceptionally(failure);
          } else {
            task.tryComplete();
          }
        });
  }

  /** Forks every task. */
  public static void forkAll(final Collection<? extends ForkJoinTask<?>> tasks) {
    tasks.forEach(ForkJoinTask::fork);
  }

  /** Forks every task but the last, which a counted completer runs in the current thread. */
  public static void smartForkAll(final Collection<? extends ForkJoinTask<?>> tasks) {
    final List<ForkJoinTask<?>> list = new ArrayList<>(tasks);
    if (list.isEmpty()) {
      return;
    }
    final ForkJoinTask<?> last = list.remove(list.size() - 1);
    forkAll(list);
    if (last instanceof CountedCompleter) {
      ((CountedCompleter<?>) last).compute();
    } else {
      last.fork();
    }
  }
}
