// Stand-in for the host framework: base of a database's aggregate query runner.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;
import java.util.Map;
import java.util.function.Supplier;

/** Holds the query, its operands and its result tracker; the database runs it. */
public abstract class AHasAggregatedRunnableQuery
    implements IAggregateQueryBuilder.IAggregateQueryRunner {

  protected final AggregateQuery query;
  protected final Map<String, Object> operands;
  /** Gives the tracker of each partial result. */
  protected final Supplier<? extends IRetrievalResultTracker> sizeTracker;

  protected AHasAggregatedRunnableQuery(AggregateQuery query, Map<String, Object> operands) {
    this.query = query;
    this.operands = operands;
    this.sizeTracker = () -> new IRetrievalResultTracker() {};
  }

  /** The metadata that decode the points of this query's results. */
  protected abstract AggregateQueryResultMetadata getResultMetadata();

  /**
   * @throws IxdaRoRuntimeException when a group-by field has no dictionary (points are
   *     dictionary positions)
   */
  protected static void checkAllFieldsHaveDictionary(
      AggregateQuery query, SqlDatabaseEntityResolver entityResolver) {
    for (final FieldPath field : query.getGroupByFields()) {
      entityResolver.getField(query.getBaseTable(), field);
      if (entityResolver.getDictionaryProvider().getDictionary(query.getBaseTable(), field.getFieldName()) == null) {
        throw new IxdaRoRuntimeException(
            "The group-by field " + field + " of " + query.getBaseTable() + " has no dictionary");
      }
    }
  }

  /** @return an acceptor attaching this query's metadata to each result that lacks them */
  protected IPartitionedAggregateResultAcceptor wrapAcceptorIfNecessary(
      IPartitionedAggregateResultAcceptor acceptor) {
    final AggregateQueryResultMetadata metadata = getResultMetadata();
    return new IPartitionedAggregateResultAcceptor() {
      @Override
      public void onResult(int partitionId, AggregateQueryResult result) {
        if (result.getMetadata() == null) {
          result.setMetadata(metadata);
        }
        acceptor.onResult(partitionId, result);
      }

      @Override
      public void complete() {
        acceptor.complete();
      }

      @Override
      public void completeExceptionally(Throwable error) {
        acceptor.completeExceptionally(error);
      }
    };
  }
}
