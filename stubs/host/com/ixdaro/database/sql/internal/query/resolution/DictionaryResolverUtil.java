// Stand-in for the host framework: dictionary resolvers of SQL data versions.
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/** Builds {@link IDictionaryResolver}s. */
public final class DictionaryResolverUtil {

  private DictionaryResolverUtil() {}

  /** The dictionaries of the version's dictionary provider. */
  public static IDictionaryResolver fromVersion(final ASqlDataVersion version) {
    return (table, field) -> version.getDictionaryProvider().getDictionary(table, field);
  }
}
