// Stand-in for the host framework: access to the data versions of an SQL database.
package com.ixdaro.database.sql.internal.version;

import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/** Gives the data versions of a database. */
public interface ISqlVersionAccessor<V extends ASqlDataVersion> {

  /** The current data version of the master branch. */
  V getMasterHead();
}
