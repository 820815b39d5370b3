// Stand-in for the host framework: builds the data versions of an SQL database.
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.qfs.multiversion.IEpoch;

/** Builds a data version. */
@FunctionalInterface
public interface ISqlDataVersionFactory<V extends ASqlDataVersion> {

  V build(IEpoch epoch, SqlDataSchema schema, IDomainDictionaryProvider dictionaryProvider);
}
