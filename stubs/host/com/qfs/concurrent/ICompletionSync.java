// Stand-in for the host framework: handle on work that completes.
package com.qfs.concurrent;

/** Handle on work run by the host. */
@FunctionalInterface
public interface ICompletionSync {

  /** Waits until the work is done and rethrows its failure, if any. */
  void awaitCompletion();
}
