// Stand-in for the host framework: checks queries against the schema before any SQL runs.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.condition.ICondition;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

/** Refuses queries naming tables or fields that the schema lacks. */
public final class SqlQueryValidationUtil {

  private SqlQueryValidationUtil() {}

  /**
   * @throws IllegalArgumentException naming what the schema lacks
   */
  public static void checkQuery(
      final DistinctQuery query, final SqlDatabaseEntityResolver resolver) {
    try {
      query.getSelectedFields().forEach(f -> resolver.getField(query.getBaseTable(), f));
      checkCondition(query.getCondition(), query.getBaseTable(), resolver);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(
          "Invalid query " + query.describe() + ": " + e.getMessage(), e);
    }
  }

  private static void checkCondition(
      final ICondition condition, final String table, final SqlDatabaseEntityResolver resolver) {
    if (condition instanceof ICondition.And) {
      ((ICondition.And) condition).conditions().forEach(c -> checkCondition(c, table, resolver));
    } else if (condition instanceof ICondition.Equal) {
      resolver.getField(table, ((ICondition.Equal) condition).field());
    } else if (condition instanceof ICondition.In) {
      resolver.getField(table, ((ICondition.In) condition).field());
    }
  }
}
