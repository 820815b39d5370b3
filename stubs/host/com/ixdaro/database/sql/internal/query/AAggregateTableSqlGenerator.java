// Stand-in for the host framework: SQL that creates and fills a table with a query's result.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import java.util.Map;

/**
 * Writes the CREATE TABLE statement for the result columns of an aggregate query and the INSERT ...
 * SELECT statement that fills it, with the query's parameters inlined as literals.
 *
 * @param <V> the data version
 * @param <C> the computed query
 */
public abstract class AAggregateTableSqlGenerator<
        V extends ASqlDataVersion, C extends ComputedQueryWithNamedParameters>
    implements IAggregateTableSqlGenerator {

  protected final V version;
  protected final TableManagementSqlGenerator tableManagementSqlGenerator;

  protected AAggregateTableSqlGenerator(
      final V version, final TableManagementSqlGenerator tableManagementSqlGenerator) {
    this.version = version;
    this.tableManagementSqlGenerator = tableManagementSqlGenerator;
  }

  @Override
  public String generateCreateTableSql(final SqlTableId table, final AggregateQuery query) {
    final ISqlFlavor flavor = version.getConfiguration().getSqlFlavor();
    return tableManagementSqlGenerator.createTable(
        NamedExternalTable.of(table, flavor.sqlDialect()).getSqlName(),
        AQueryComputer.resolve(
            UnifiedApiQuery.from(query, Map.of(), null),
            flavor,
            version.getEntityResolver(),
            DictionaryResolverUtil.fromVersion(version)));
  }

  @Override
  public String generateInsertSql(
      final SqlTableId table, final AggregateQuery query, final Map<String, Object> operands) {
    final C computed = computeQuery(UnifiedApiQuery.from(query, operands, null));
    return tableManagementSqlGenerator.insertSelect(
        NamedExternalTable.of(table, version.getConfiguration().getSqlFlavor().sqlDialect())
            .getSqlName(),
        computed.getResultModel(),
        replaceParameters(computed));
  }

  /** Computes the query (the SELECT that fills the table). */
  protected abstract C computeQuery(UnifiedApiQuery apiQuery);

  /** The SQL of the computed query with every parameter replaced by its literal. */
  protected abstract String replaceParameters(C computedQuery);
}
