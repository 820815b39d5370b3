package com.ixdaro.database.bigquery.internal;

import com.ixdaro.database.bigquery.private_.BigqueryExternalColumn;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.ixdaro.util.impl.StreamUtil;
import com.google.api.gax.paging.Page;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.qfs.store.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Util class used to discover a BigQuery table. */
public class BigqueryDiscoverer {
  public static final Logger LOGGER = Logger.getLogger(BigqueryDiscoverer.class.getName());

  private BigqueryDiscoverer() {}

  /**
   * Extracts a {@link SqlDataTable} definition from a table schema. Entries whose type cannot be
   * resolved are given the Object type. If a table is modified after this function is called, its
   * schema may become out of date.
   *
   * @param config The configuration on the database.
   * @param tableId The name of the table.
   * @return The object which represents the schema of the table which can be used to create
   *     entities.
   * @throws IllegalArgumentException if the table does not exist or has no schema.
   */
  public static SqlDataTable fromTableId(BigqueryConfiguration config, TableId tableId) {
    // The BigQuery client returns null for a table it cannot find, so both null and a non-existent
    // table lead to the same IllegalArgumentException.
    final Table table = config.getBigquery().getTable(tableId);
    final String tableName = tableId.getTable();
    if (table == null || !table.exists()) {
      throw new IllegalArgumentException("Table " + tableId + " does not exist.");
    } else {
      // A definition without a schema is rejected rather than turned into a table with no fields.
      final Schema schema = table.getDefinition().getSchema();
      if (null == schema) {
        throw new IllegalArgumentException("Table " + tableId + " has no schema.");
      }
      final List<ISqlFieldDescription> fields = new ArrayList<>();
      // One field is created per top-level column, in schema order. Subfields of a RECORD are not
      // expanded; the column as a whole is typed by matchType.
      for (final Field field : schema.getFields()) {
        final IFieldType type = matchType(field);
        final ISqlFieldDescription fieldDescr =
            SingleColumnFieldDescription.builder()
                .tableName(tableName)
                .name(field.getName())
                .externalColumn(new BigqueryExternalColumn(field.getName(), field))
                .type(type)
                .build();
        fields.add(fieldDescr);
      }
      // Vectorization runs only after every column is typed, so it sees the full field list and
      // the settings current at this point.
      Vectorizer.autoVectorizeFieldsIfEnabled(fields, config.getSettings());
      // The data table is named by the bare table name, while the external table carries the
      // project-qualified id used in generated SQL.
      return SqlDataTable.builder()
          .name(tableName)
          .fields(fields)
          .externalTable(
              NamedExternalTable.of(tableIdWithProject(config, tableId), config.getSqlFlavor().sqlDialect()))
          .build();
    }
  }

  /**
   * Lists the tables in the BigQuery instance.
   *
   * @param config The configuration on the database.
   * @return a map of tables indexed by their dataset/schema name
   */
  public static Map<String, List<SqlTableId>> listTables(final BigqueryConfiguration config) {
    final Page<Dataset> datasetPage = config.getBigquery().listDatasets();
    // iterateAll walks every page, so every table of every dataset visible to the client is
    // listed. Results are grouped by getSchema, the dataset here.
    return StreamUtil.toStream(datasetPage.iterateAll())
        .flatMap(d -> StreamUtil.toStream(config.getBigquery().listTables(d.getDatasetId()).iterateAll()))
        .map(TableInfo::getTableId)
        .map(BigqueryDiscoverer::toGenericTableId)
        .collect(Collectors.groupingBy(SqlTableId::getSchema));
  }

  private static SqlTableId tableIdWithProject(final BigqueryConfiguration config, final TableId tableId) {
    // When the id has no project, the client's default project is used. For example, a TableId
    // with dataset "sales" and table "orders" becomes (defaultProject, "sales", "orders").
    return new SqlTableId(
      tableId.getProject() == null ? config.getBigquery().getOptions().getProjectId() : tableId.getProject(),
      tableId.getDataset(),
      tableId.getTable());
  }

  private static SqlTableId toGenericTableId(final TableId tableId) {
    // There is no project fallback here, unlike tableIdWithProject; the project is passed through
    // as the listing returned it.
    return new SqlTableId(
      tableId.getProject(),
      tableId.getDataset(),
      tableId.getTable());
  }

  /**
   * Matches the type of a BigQuery field to a field type.
   *
   * @param field The field in question.
   * @return the matched type.
   */
  static IFieldType matchType(final Field field) {
    // Only REPEATED mode means an array. A null mode, NULLABLE and REQUIRED all take the scalar
    // path.
    if (Field.Mode.REPEATED.equals(field.getMode())) {
      return matchArrayType(field);
    } else {
      return matchSingleType(field);
    }
  }

  private static IFieldType matchSingleType(final Field field) {
    final LegacySQLTypeName sqlType = field.getType();
    final boolean isNullable = BigqueryExternalColumn.isNullable(field);
    if (LegacySQLTypeName.STRING.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
    } else if (LegacySQLTypeName.INTEGER.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
    } else if (LegacySQLTypeName.BOOLEAN.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
    } else if (LegacySQLTypeName.FLOAT.equals(sqlType) || LegacySQLTypeName.NUMERIC.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
    } else if (LegacySQLTypeName.DATE.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
    } else if (LegacySQLTypeName.DATETIME.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
    } else if (LegacySQLTypeName.TIME.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_TIME : StandardTypes.LOCAL_TIME;
    } else if (LegacySQLTypeName.TIMESTAMP.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
    } else if (LegacySQLTypeName.BYTES.equals(sqlType)) {
      // BYTES is always a nullable byte[] type, whatever the field's mode.
      return FieldType.nullable(Types.TYPE_OBJECT, byte[].class);
    } else {
      // Unlisted types such as RECORD are not rejected. They become Object and are logged at info
      // level.
      LOGGER.info(() -> "Could not resolve field type of " + field + ". Using Object type.");
      return StandardTypes.OBJECT;
    }
  }

  private static IFieldType matchArrayType(final Field field) {
    final LegacySQLTypeName sqlType = field.getType();
    // Array element nullability is not checked. Only FLOAT, INTEGER and STRING get typed arrays,
    // so a repeated NUMERIC becomes Object[] even though a scalar NUMERIC maps to double.
    if (LegacySQLTypeName.FLOAT.equals(sqlType)) {
      return StandardTypes.DOUBLE_ARRAY;
    } else if (LegacySQLTypeName.INTEGER.equals(sqlType)) {
      return StandardTypes.LONG_ARRAY;
    } else if (LegacySQLTypeName.STRING.equals(sqlType)) {
      return StandardTypes.STRING_ARRAY;
    } else {
      LOGGER.info(() -> "Cannot find vector type of " + field + ". Using Object[].");
      return StandardTypes.OBJECT_ARRAY;
    }
  }
}
