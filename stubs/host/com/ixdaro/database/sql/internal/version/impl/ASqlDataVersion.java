// Stand-in for the host framework: a data version of an SQL database.
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.qfs.multiversion.IEpoch;

/** A version of a database: its schema, and the runner of queries on it. */
public abstract class ASqlDataVersion {

  private final SqlDataSchema schema;
  private final IDomainDictionaryProvider dictionaryProvider;
  private final SqlDatabaseEntityResolver entityResolver;
  /** Set by the accessor that creates the version. */
  DatabaseId databaseId;

  protected ASqlDataVersion(
      SqlDataSchema schema, IEpoch epoch, IDomainDictionaryProvider dictionaryProvider) {
    this.schema = schema;
    this.dictionaryProvider = dictionaryProvider;
    this.entityResolver = new SqlDatabaseEntityResolver(schema, dictionaryProvider);
  }

  public SqlDataSchema getSchema() {
    return schema;
  }

  public IDomainDictionaryProvider getDictionaryProvider() {
    return dictionaryProvider;
  }

  public SqlDatabaseEntityResolver getEntityResolver() {
    return entityResolver;
  }

  /** The id of the database the version belongs to. */
  public DatabaseId getDatabaseId() {
    return databaseId;
  }

  public abstract ASqlQueryRunner<?> getQueryRunner();

  /** Where queries on this version travel to in time, or null for the current data. */
  public abstract ITimeTravelInformation getTimeTravelInformation();

  public abstract ASqlConfiguration getConfiguration();
}
