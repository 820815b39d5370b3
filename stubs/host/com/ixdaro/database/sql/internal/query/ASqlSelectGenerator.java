// Stand-in for the host framework: writes the SELECT statement of a query.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Writes {@code SELECT [DISTINCT] columns FROM table AS alias [time travel] [WHERE condition]
 * [GROUP BY fields]} through the dialect only, then lets the subclass build the query to run.
 *
 * @param <E> the executable query built
 */
public abstract class ASqlSelectGenerator<E> {

  protected final ISqlFlavor sqlFlavor;
  protected final ISqlDialect sqlDialect;
  protected final SqlJoinCompiler joinCompiler;
  protected final SqlConditionCompiler conditionCompiler;
  @Nullable protected final ITimeTravelInformation timeTravelInformation;

  protected ASqlSelectGenerator(
      final ISqlFlavor sqlFlavor,
      final SqlJoinCompiler joinCompiler,
      final SqlConditionCompiler conditionCompiler,
      @Nullable final ITimeTravelInformation timeTravelInformation) {
    this.sqlFlavor = sqlFlavor;
    this.sqlDialect = sqlFlavor.sqlDialect();
    this.joinCompiler = joinCompiler;
    this.conditionCompiler = conditionCompiler;
    this.timeTravelInformation = timeTravelInformation;
  }

  /**
   * @param tableSqlName the base table's full name as the dialect writes it
   */
  public E generate(
      final UnifiedApiQuery query, final SqlResultModel resultModel, final String tableSqlName) {
    final String alias = sqlDialect.sanitizeIdentifier(query.getBaseTableName());
    final SqlFragment fragment = new SqlFragment();
    final List<String> selected = new ArrayList<>();
    final List<String> groupBy = new ArrayList<>();
    for (final SqlResolvedSelectionField field : resultModel.getSelectionFields()) {
      for (int i = 0; i < field.getSqlColumns().size(); i++) {
        final String column = column(alias, field.getSqlColumns().get(i));
        groupBy.add(column);
        selected.add(
            column
                + " AS "
                + sqlDialect.quoteIdentifier(
                    field.getResultColumns().get(i).getReference().getName()));
      }
    }
    for (final SqlResolvedAggregatedElement element : resultModel.getAggregatedElements()) {
      final List<String> columns =
          element.getSqlColumns().stream().map(c -> column(alias, c)).collect(Collectors.toList());
      final List<ISqlPart> parts = element.getSqlAggregation().toSql(sqlDialect, columns.size());
      selected.add(
          ISqlPart.render(parts, columns)
              + " AS "
              + sqlDialect.quoteIdentifier(
                  element.getResultColumns().get(0).getReference().getName()));
    }
    fragment
        .append(query.isDistinct() ? "SELECT DISTINCT " : "SELECT ")
        .append(String.join(", ", selected));
    joinCompiler.appendFrom(fragment, tableSqlName, alias, timeTravelInformation);
    if (query.getCondition() != null) {
      fragment.append(" WHERE ");
      conditionCompiler.compile(query.getCondition(), query.getOperands(), alias, fragment);
    }
    if (!resultModel.getAggregatedElements().isEmpty() && !groupBy.isEmpty()) {
      fragment.append(" GROUP BY ").append(String.join(", ", groupBy));
    }
    return buildQuery(fragment, query.getTags(), query.getTimeout());
  }

  private String column(final String tableAlias, final SqlColumn column) {
    return sqlDialect.quoteIdentifier(tableAlias)
        + "."
        + sqlDialect.quoteIdentifier(column.getName());
  }

  /** Builds the query to run from the SQL written. */
  protected abstract E buildQuery(
      SqlFragment sqlFragment, Map<String, String> tags, @Nullable Duration timeout);
}
