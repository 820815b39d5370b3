// Stand-in for the host framework: helpers shared by the query runners.
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.api.settings.GetByKeyQueryBehavior;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import java.util.Map;
import java.util.logging.Logger;

/** Helpers shared by the query runners. */
public final class QueryUtil {

  /** The query tag whose value {@code "true"} marks a query that feeds the host's cube. */
  public static final String FEEDING_TAG = "feeding";

  private QueryUtil() {}

  /**
   * Applies the get-by-key behaviour: runs, warns then runs, or refuses the query.
   *
   * @throws IxdaRoRuntimeException when the behaviour is {@link GetByKeyQueryBehavior#FAIL}
   */
  public static void behaviorOnGetByKeyQuery(
      final Logger logger,
      final DatabaseId databaseId,
      final GetByKeyQuery query,
      final GetByKeyQueryBehavior behavior) {
    final String message = "Get-by-key query on the external database " + databaseId + ": "
        + query.describe();
    switch (behavior) {
      case FAIL:
        throw new IxdaRoRuntimeException(message
            + " is refused (get-by-key behavior is " + GetByKeyQueryBehavior.FAIL + ")");
      case WARN:
        logger.warning(message);
        break;
      default:
        break;
    }
  }

  /**
   * Ensures a get-by-key query found a single record.
   *
   * @param hasMoreResult whether the result has a record after the first one
   */
  public static void ensureGetByKeyQueryHasNoMoreResult(final boolean hasMoreResult) {
    if (hasMoreResult) {
      throw new IxdaRoRuntimeException(
          "The get-by-key query returned more than one record: the key is not unique");
    }
  }

  /** Whether the tags mark a query that feeds the host's cube (see {@link #FEEDING_TAG}). */
  public static boolean isFeeding(final Map<String, String> tags) {
    return Boolean.parseBoolean(tags.get(FEEDING_TAG));
  }
}
