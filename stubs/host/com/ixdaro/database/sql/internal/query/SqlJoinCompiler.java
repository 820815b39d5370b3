// Stand-in for the host framework: writes the FROM clause of a query.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import javax.annotation.Nullable;

/**
 * Writes the source of a query: the base table with its alias, read at the time-travel instant when
 * one is given. Tables here have no references, so there is nothing to join.
 */
public class SqlJoinCompiler {

  private final ISqlDialect dialect;

  public SqlJoinCompiler(final ISqlDialect dialect) {
    this.dialect = dialect;
  }

  /**
   * @param tableSqlName the table's full name as the dialect writes it
   * @param alias the (unquoted, sanitized) alias of the table
   */
  public void appendFrom(
      final SqlFragment fragment,
      final String tableSqlName,
      final String alias,
      @Nullable final ITimeTravelInformation timeTravelInformation) {
    final String aliasClause = " AS " + dialect.quoteIdentifier(alias);
    fragment.append(" FROM ");
    if (timeTravelInformation == null) {
      fragment.append(tableSqlName + aliasClause);
    } else {
      fragment.append(
          dialect.tableNameWithTimestampAndAlias(
              tableSqlName, aliasClause, timeTravelInformation.getTimestamp()));
    }
  }
}
