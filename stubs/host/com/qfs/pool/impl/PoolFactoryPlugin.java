// Stand-in for the host framework: factories of named fork/join pools.
package com.qfs.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/** Gives the factories of the host's fork/join pools. */
public final class PoolFactoryPlugin {

  /** Creates a pool. */
  @FunctionalInterface
  public interface IPoolFactory {

    /**
     * A pool whose worker threads are named {@code <name>-<n>}. A parallelism below 1 means the
     * default: the number of processors, at least 4.
     */
    ForkJoinPool create(String name, int parallelism);
  }

  private static final IPoolFactory FACTORY = PoolFactoryPlugin::createPool;

  private PoolFactoryPlugin() {}

  /** The factory registered under the key (every key gives the same plain factory here). */
  public static IPoolFactory getFactory(final String key) {
    return FACTORY;
  }

  private static ForkJoinPool createPool(final String name, final int parallelism) {
    final AtomicInteger count = new AtomicInteger();
    return new ForkJoinPool(
        parallelism < 1 ? Math.max(4, Runtime.getRuntime().availableProcessors()) : parallelism,
        pool -> {
          final ForkJoinWorkerThread thread =
              ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
          thread.setName(name + "-" + count.incrementAndGet());
          return thread;
        },
        null,
        false);
  }
}
