/*
 * Supplies BigQuery databases to the composite holder. Each call to the factory method builds a
 * new BigqueryDatabase from the stored configuration, an empty schema from the builder's defaults
 * and the given creation context. The configuration is fixed at construction and shared by every
 * database this holder creates.
 */
package io.vallarel.directquery.bigquery;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDatabase;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

public class BigqueryDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final BigqueryConfiguration configuration;

  public BigqueryDatabaseHolder(BigqueryConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext) {
    return new BigqueryDatabase(this.configuration,
        SqlDataSchema.builder().build(),
        creationContext);
  }
}
