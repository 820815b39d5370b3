// Stand-in for the host framework: receives the partial results of an aggregate query.
package com.ixdaro.database.internal.query;

import com.ixdaro.database.commons.internal.query.AggregateQueryResult;

/** Receives aggregate results by partition, then one completion. */
public interface IPartitionedAggregateResultAcceptor {

  /** Receives a partial result for a partition; may be called several times per partition. */
  void onResult(int partitionId, AggregateQueryResult result);

  /** Called once after every result. */
  void complete();

  /** Called when the query fails. */
  void completeExceptionally(Throwable error);
}
