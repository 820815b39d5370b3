// Stand-in for the host framework: acceptor wrapper that does not forward complete().
package com.ixdaro.database.internal.query;

import com.ixdaro.database.commons.internal.query.AggregateQueryResult;

/** Forwards results and failures to the wrapped acceptor, but not completion. */
public class UncompletingPartitionedAggregateAcceptor implements IPartitionedAggregateResultAcceptor {

  private final IPartitionedAggregateResultAcceptor underlying;

  public UncompletingPartitionedAggregateAcceptor(IPartitionedAggregateResultAcceptor underlying) {
    this.underlying = underlying;
  }

  @Override
  public void onResult(int partitionId, AggregateQueryResult result) {
    underlying.onResult(partitionId, result);
  }

  @Override
  public void complete() {
    // The owner of the wrapped acceptor completes it.
  }

  @Override
  public void completeExceptionally(Throwable error) {
    underlying.completeExceptionally(error);
  }
}
