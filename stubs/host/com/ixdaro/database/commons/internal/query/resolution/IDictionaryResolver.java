// Stand-in for the host framework: finds the dictionaries of the fields of a query.
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.qfs.dic.IWritableDictionary;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/** Gives the dictionary of a field of a table. */
@FunctionalInterface
public interface IDictionaryResolver {

  /** Null when the field has no dictionary. */
  @Nullable
  IWritableDictionary<Object> getDictionary(String tableName, String fieldName);

  /** The dictionaries of the group-by fields of the query, in order. */
  static List<IWritableDictionary<Object>> resolveDictionaries(
      final AggregateQuery query, final IDictionaryResolver resolver) {
    return query.getGroupByFields().stream()
        .map(f -> resolver.getDictionary(query.getBaseTable(), f.getFieldName()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The names of the point coordinates: the fields of the base table at those paths.
   *
   * @throws IllegalArgumentException for a field the table lacks
   */
  static List<String> resolveCoordinates(
      final SqlDatabaseEntityResolver resolver,
      final String baseTable,
      final List<FieldPath> fields) {
    return fields.stream()
        .map(f -> resolver.getField(baseTable, f).getName())
        .collect(Collectors.toUnmodifiableList());
  }
}
