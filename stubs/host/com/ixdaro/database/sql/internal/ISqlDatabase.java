// Stand-in for the host framework: a database read over SQL.
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;

/** An SQL database and its data versions. */
public interface ISqlDatabase {

  ISqlVersionAccessor<?> getVersionAccessor();

  IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator();
}
