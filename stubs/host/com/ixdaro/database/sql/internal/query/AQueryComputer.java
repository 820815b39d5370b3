// Stand-in for the host framework: turns a unified query into SQL and a result model.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery.AggregatedElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Resolves a query against the version's schema into a {@link SqlResultModel}, has the generator
 * write its SQL, and builds the computed query.
 *
 * @param <C> the computed query
 * @param <E> the executable query
 */
public abstract class AQueryComputer<C, E> {

  protected final ISqlFlavor sqlFlavor;
  protected final UnifiedApiQuery apiQuery;
  protected final ASqlDataVersion version;

  protected AQueryComputer(
      final ISqlFlavor sqlFlavor, final UnifiedApiQuery apiQuery, final ASqlDataVersion version) {
    this.sqlFlavor = sqlFlavor;
    this.apiQuery = apiQuery;
    this.version = version;
  }

  public C compute() {
    final SqlResultModel resultModel =
        resolve(
            apiQuery,
            sqlFlavor,
            version.getEntityResolver(),
            DictionaryResolverUtil.fromVersion(version));
    final String tableSqlName =
        version
            .getEntityResolver()
            .getTable(apiQuery.getBaseTableName())
            .getExternalTable()
            .getSqlName();
    final E executable = buildSqlGenerator(apiQuery).generate(apiQuery, resultModel, tableSqlName);
    return buildComputedQuery(resultModel, executable);
  }

  protected abstract ASqlSelectGenerator<E> buildSqlGenerator(UnifiedApiQuery apiQuery);

  protected abstract C buildComputedQuery(SqlResultModel resultModel, E executableQuery);

  /**
   * The result model of the query: each selected field with one result column per base-table column
   * (aliased as the sanitized field name, suffixed by the column index for a multi-column field),
   * then each aggregation with one result column aliased as its sanitized name.
   *
   * @throws IllegalArgumentException for an unknown table, field or aggregation function
   */
  public static SqlResultModel resolve(
      final UnifiedApiQuery query,
      final ISqlFlavor flavor,
      final SqlDatabaseEntityResolver entityResolver,
      final IDictionaryResolver dictionaries) {
    final ISqlDialect dialect = flavor.sqlDialect();
    final String table = query.getBaseTableName();
    final List<SqlResolvedSelectionField> fields = new ArrayList<>();
    for (final FieldPath path : query.getSelectedFields()) {
      final ISqlFieldDescription field = entityResolver.getField(table, path);
      final String alias = path.toString();
      final List<String> columnNames = field.getSqlColumnNames();
      final List<SqlColumn> columns = new ArrayList<>();
      final List<SqlResultColumn> resultColumns = new ArrayList<>();
      // Each column of a multi-column vector field holds one element of the vector.
      final IFieldType columnType =
          columnNames.size() == 1
              ? field.getType()
              : FieldType.resolveArrayInnerType(field.getType());
      for (int i = 0; i < columnNames.size(); i++) {
        columns.add(new SqlColumn(columnNames.get(i), columnType));
        final String columnAlias = columnNames.size() == 1 ? alias : alias + "_" + i;
        resultColumns.add(
            new SqlResultColumn(
                new SanitizedColumnIdentifier(dialect.sanitizeIdentifier(columnAlias)),
                columnType));
      }
      fields.add(
          new SqlResolvedSelectionField(
              path,
              alias,
              field.getType(),
              columns,
              resultColumns,
              dictionaries.getDictionary(table, field.getName()),
              field.getCustomReaderCreator()));
    }
    final List<SqlResolvedAggregatedElement> aggregations = new ArrayList<>();
    for (final AggregatedElement element : query.getAggregations()) {
      final ISqlAggregationFunction function =
          flavor.getAggregationFunction(element.getAggregationKey());
      final List<ISqlFieldDescription> aggregated =
          element.getFields().stream()
              .map(path -> entityResolver.getField(table, path))
              .collect(Collectors.toList());
      final List<SqlColumn> columns = new ArrayList<>();
      for (final ISqlFieldDescription field : aggregated) {
        if (field.getExternalColumns().size() != 1) {
          throw new IllegalArgumentException(
              "Cannot aggregate the multi-column field " + field.getName());
        }
        columns.add(new SqlColumn(field.getSqlColumnNames().get(0), field.getType()));
      }
      final IFieldType type =
          function.getResultType(
              aggregated.stream().map(ISqlFieldDescription::getType).collect(Collectors.toList()));
      aggregations.add(
          new SqlResolvedAggregatedElement(
              element,
              function,
              columns,
              type,
              List.of(
                  new SqlResultColumn(
                      new SanitizedColumnIdentifier(dialect.sanitizeIdentifier(element.getName())),
                      type))));
    }
    return new SqlResultModel(fields, aggregations);
  }
}
