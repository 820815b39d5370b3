// Stand-in for the host framework: builds the time-travel service of a data version.
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

/** Builds the time-travel service covering the tables of a schema. */
@FunctionalInterface
public interface ISqlTimeTravelServiceFactory<S extends ITimeTravelService> {

  S build(SqlDataSchema schema);
}
