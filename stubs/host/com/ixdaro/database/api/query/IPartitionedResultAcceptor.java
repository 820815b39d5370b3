// Stand-in for the host framework: receives query results partition by partition.
package com.ixdaro.database.api.query;

/**
 * Receives the results of a query, one per partition, then exactly one of {@link #complete()} or
 * {@link #completeExceptionally(Throwable)}.
 *
 * @param <T> the result type
 */
public interface IPartitionedResultAcceptor<T> {

  /** Receives the result of one partition. */
  void onResult(int partitionId, T result);

  /** Called once all partitions were delivered. */
  void complete();

  /** Called when the query failed. */
  void completeExceptionally(Throwable error);
}
