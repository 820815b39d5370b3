// Stand-in for the host framework: a column of a table of the external database.
package com.ixdaro.database.sql.internal.schema;

/** A column of an external table. */
public interface IExternalColumn {

  /** The column's name in the external database. */
  String getName();
}
