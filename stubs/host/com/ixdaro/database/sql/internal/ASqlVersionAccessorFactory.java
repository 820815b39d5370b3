// Stand-in for the host framework: builds the version accessor of an SQL database.
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;

/** Builds a version accessor whose versions come from the version factory. */
public abstract class ASqlVersionAccessorFactory<V extends ASqlDataVersion> {

  protected final CreationContext creationContext;

  protected final ISqlDataVersionFactory<V> versionFactory;

  protected ASqlVersionAccessorFactory(
      CreationContext creationContext, ISqlDataVersionFactory<V> versionFactory) {
    this.creationContext = creationContext;
    this.versionFactory = versionFactory;
  }

  protected abstract ISqlVersionAccessor<V> build(
      SqlDataSchema dataSchema, IDomainDictionaryProvider dictionaryProvider);

  /** The accessor of a schema, with the creation context's dictionaries. */
  public ISqlVersionAccessor<V> create(SqlDataSchema dataSchema) {
    return build(dataSchema, creationContext.getDictionaryProvider());
  }
}
