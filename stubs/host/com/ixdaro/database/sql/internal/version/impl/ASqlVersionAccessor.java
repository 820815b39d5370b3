// Stand-in for the host framework: the data versions of an SQL database.
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.qfs.multiversion.IEpoch;
import java.util.concurrent.atomic.AtomicLong;

/** Creates the versions of a database through the version factory; its one branch is master. */
public abstract class ASqlVersionAccessor<V extends ASqlDataVersion>
    implements ISqlVersionAccessor<V> {

  private final CreationContext creationContext;
  private final IDomainDictionaryProvider dictionaryProvider;
  private final ISqlDataVersionFactory<V> versionFactory;

  private final AtomicLong lastEpochId = new AtomicLong();
  private volatile V masterHead;

  protected ASqlVersionAccessor(
      CreationContext creationContext,
      IDomainDictionaryProvider dictionaryProvider,
      ISqlDataVersionFactory<V> versionFactory) {
    this.creationContext = creationContext;
    this.dictionaryProvider = dictionaryProvider;
    this.versionFactory = versionFactory;
  }

  /** Makes a new version of the schema, at the next epoch, the head of the master branch. */
  protected void createMasterBranch(SqlDataSchema schema) {
    final V version = versionFactory.build(newEpoch(), schema, dictionaryProvider);
    version.databaseId = creationContext.getDatabaseId();
    this.masterHead = version;
  }

  @Override
  public V getMasterHead() {
    return masterHead;
  }

  private IEpoch newEpoch() {
    final long id = lastEpochId.incrementAndGet();
    return () -> id;
  }
}
