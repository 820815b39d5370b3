// Stand-in for the host framework: the base of the SQL databases.
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/** A database on a connection, with its schema and version accessor. */
public abstract class ASqlDatabase<C extends ASqlConfiguration, V extends ASqlDataVersion>
    implements ISqlDatabase {

  protected final C configuration;

  private final ISqlVersionAccessor<V> versionAccessor;

  protected ASqlDatabase(
      C configuration,
      SqlDataSchema schema,
      CreationContext context,
      ASqlVersionAccessorFactory<V> versionAccessorFactory) {
    this.configuration = configuration;
    this.versionAccessor = versionAccessorFactory.create(schema);
  }

  @Override
  public ISqlVersionAccessor<V> getVersionAccessor() {
    return versionAccessor;
  }
}
