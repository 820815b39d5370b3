/*
 * Maps each query kind (list, aggregate, distinct, get-by-key) to a BigQuery-specific runner, so
 * the shared SQL runner logic in ASqlQueryRunner executes on BigQuery. Each factory method builds
 * a new runner on every call from the data version inherited from the base class, plus that call's
 * query and either its parameter map or its key.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;

import java.util.List;
import java.util.Map;

/**
 * {@link ASqlQueryRunner} specific implementation.
 */
public class BigqueryQueryRunner extends ASqlQueryRunner<BigqueryDataVersion> {

  /**
   * Configuration constructor.
   *
   * @param dataVersion {@link BigqueryDataVersion} on which the query should be run
   */
  public BigqueryQueryRunner(BigqueryDataVersion dataVersion) {
    // The base class keeps the version, and the factory methods below read it back as
    // this.version.
    super(dataVersion);
  }

  @Override
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(final ListQuery query,
      final Map<String, Object> params) {
    return new BigqueryListRunnableQuery(this.version, query, params);
  }

  @Override
  protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      final AggregateQuery query,
      final Map<String, Object> params) {
    return new BigqueryAggregateQueryRunner(this.version, query, params);
  }

  @Override
  protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      final DistinctQuery query,
      final Map<String, Object> params) {
    return new BigqueryDistinctRunnableQuery(this.version, query, params);
  }

  @Override
  protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(GetByKeyQuery query,
      List<Object> key) {
    // Get-by-key queries receive the key values as an ordered list rather than as a named
    // parameter map.
    return new BigqueryGetByKeyQueryRunner(this.version, query, key);
  }
}
