// Stand-in for the host framework: hands an unpartitioned result to a partitioned acceptor.
package com.ixdaro.database.api.query;

/**
 * Lets a partitioned acceptor receive an unpartitioned result, as the single partition
 * {@link #PARTITION_ID}.
 *
 * @param <T> the result type
 */
public class ResultAcceptorWithoutPartitioningWrapper<T> implements IAsyncResultAcceptor<T> {

  /** The partition the whole result is delivered as. */
  public static final int PARTITION_ID = 0;

  private final IPartitionedResultAcceptor<T> acceptor;

  public ResultAcceptorWithoutPartitioningWrapper(final IPartitionedResultAcceptor<T> acceptor) {
    this.acceptor = acceptor;
  }

  @Override
  public void onResult(final T result) {
    this.acceptor.onResult(PARTITION_ID, result);
  }

  @Override
  public void complete() {
    this.acceptor.complete();
  }

  @Override
  public void completeExceptionally(final Throwable error) {
    this.acceptor.completeExceptionally(error);
  }
}
