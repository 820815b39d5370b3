// Stand-in for the host framework: the query runner of an SQL data version.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import java.util.List;
import java.util.Map;

/**
 * Gives the runners of the queries on one data version. The host calls the public entry points,
 * which delegate to the database's factories.
 *
 * @param <V> the data version type
 */
public abstract class ASqlQueryRunner<V extends ASqlDataVersion> {

  /** The data version the queries read. */
  protected final V version;

  protected ASqlQueryRunner(final V version) {
    this.version = version;
  }

  /** Runner of a list query with the given parameter values. */
  public IListQueryBuilder.IListQueryRunner forList(
      final ListQuery query, final Map<String, Object> params) {
    return getListQueryRunner(query, params);
  }

  /** Runner of a distinct query with the given parameter values. */
  public IDistinctQueryBuilder.IDistinctQueryRunner forDistinct(
      final DistinctQuery query, final Map<String, Object> params) {
    return getDistinctQueryRunner(query, params);
  }

  /** Runner of a get-by-key query for the given key, in the order of the table's key fields. */
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner forGetByKey(
      final GetByKeyQuery query, final List<Object> key) {
    return getGetByKeyQueryRunner(query, key);
  }

  /** Runner of an aggregate query with the given parameter values. */
  public IAggregateQueryBuilder.IAggregateQueryRunner forAggregate(
      final AggregateQuery query, final Map<String, Object> params) {
    return getAggregateQueryRunner(query, params);
  }

  protected abstract IListQueryBuilder.IListQueryRunner getListQueryRunner(
      ListQuery query, Map<String, Object> params);

  protected abstract IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      AggregateQuery query, Map<String, Object> params);

  protected abstract IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      DistinctQuery query, Map<String, Object> params);

  protected abstract IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      GetByKeyQuery query, List<Object> key);
}
