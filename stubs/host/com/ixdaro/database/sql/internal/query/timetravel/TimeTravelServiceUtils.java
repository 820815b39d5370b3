// Stand-in for the host framework: helpers of the time-travel services.
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Helpers of the time-travel services. */
public final class TimeTravelServiceUtils {

  private TimeTravelServiceUtils() {}

  /** The external tables of the schema's tables. */
  public static List<NamedExternalTable> extractTableNames(SqlDataSchema schema) {
    return schema.getTables().stream()
        .map(SqlDataTable::getExternalTable)
        .distinct()
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The value of a property shared by all the tables (null when there are none).
   *
   * @throws IllegalArgumentException when the tables have several values
   */
  public static String extractProperty(
      Collection<NamedExternalTable> tables,
      Function<NamedExternalTable, String> property,
      String propertyName) {
    final Set<String> values = tables.stream().map(property).collect(Collectors.toSet());
    if (values.size() > 1) {
      throw new IllegalArgumentException(
          "Time travel needs all tables in one " + propertyName + ", found " + values);
    }
    return values.isEmpty() ? null : values.iterator().next();
  }
}
