/*
 * Builds SQL for a unified query against a BigQuery data version by specializing the shared query
 * computer. It supplies a BigQuery select generator and packages the result model together with
 * the executable query. Time-travel information from the version is passed to the generator unless
 * the computer was built with disableTimeTravel.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

public class BigqueryQueryComputer
    extends
    AQueryComputer<ComputedQueryWithNamedParameters, ExecutableQueryWithNamedParameters> {
  /**
   * Package-private. When true, the select generator receives null in place of the version's
   * time-travel information.
   */
  final boolean disableTimeTravel;

  private BigqueryQueryComputer(
      final ISqlFlavor sqlFlavor,
      final UnifiedApiQuery apiQuery,
      final ASqlDataVersion version,
      final boolean disableTimeTravel) {
    super(sqlFlavor, apiQuery, version);
    this.disableTimeTravel = disableTimeTravel;
  }

  /**
   * The public factory keeps time travel enabled; it can be disabled only through the
   * package-private overload.
   */
  public static BigqueryQueryComputer buildComputer(
      final BigqueryDataVersion version,
      final UnifiedApiQuery apiQuery) {
    return buildComputer(version, apiQuery, false);
  }

  static BigqueryQueryComputer buildComputer(
      final BigqueryDataVersion version,
      final UnifiedApiQuery apiQuery,
      final boolean disableTimeTravel) {
    // The SQL flavor comes from the version's configuration, so all queries for a version share
    // one flavor.
    return new BigqueryQueryComputer(
        version.getConfiguration().getSqlFlavor(), apiQuery, version, disableTimeTravel);
  }

  @Override
  protected BigquerySqlSelectGenerator buildSqlGenerator(final UnifiedApiQuery apiQuery) {
    return new BigquerySqlSelectGenerator(
        this.sqlFlavor,
        this.version.getEntityResolver(),
        apiQuery.getBaseTableName(),
        this.disableTimeTravel ? null : this.version.getTimeTravelInformation());
  }

  @Override
  protected ComputedQueryWithNamedParameters buildComputedQuery(SqlResultModel resultModel,
      ExecutableQueryWithNamedParameters executableQuery) {
    return new ComputedQueryWithNamedParameters(resultModel, executableQuery);

  }
}
