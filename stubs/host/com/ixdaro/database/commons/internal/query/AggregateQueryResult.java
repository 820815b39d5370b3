// Stand-in for the host framework: one partial result of an aggregate query.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.PointAggregateStore;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;
import javax.annotation.Nullable;

/** Points with their aggregates, the tracker of the result and, once known, its metadata. */
public class AggregateQueryResult {

  private final PointAggregateStore pointAggregateStore;
  @Nullable private final IRetrievalResultTracker tracker;
  @Nullable private volatile AggregateQueryResultMetadata metadata;

  public AggregateQueryResult(
      final PointAggregateStore pointAggregateStore,
      @Nullable final IRetrievalResultTracker tracker) {
    this.pointAggregateStore = pointAggregateStore;
    this.tracker = tracker;
  }

  public PointAggregateStore getPointAggregateStore() {
    return pointAggregateStore;
  }

  /** @return the metadata that decode the points, or null when not attached */
  @Nullable
  public AggregateQueryResultMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(final AggregateQueryResultMetadata metadata) {
    this.metadata = metadata;
  }
}
