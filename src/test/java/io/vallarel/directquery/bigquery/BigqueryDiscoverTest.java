/*
 * Tests table discovery through the API. Each discovered table must carry its backquoted
 * project.dataset.table SQL name and one field type per column, following that column's type and
 * mode. A table that is not in its dataset must be refused with a message built from the client
 * library's TableId. The auto-vectorizer test checks that the numbered columns price_0 to price_2
 * of products merge into one double-array field under default settings. They must stay three
 * nullable doubles when any single setting switches grouping off. types flattens a table's fields
 * into a name-to-type map for these comparisons.
 */
package io.vallarel.directquery.bigquery;

import static com.ixdaro.type.StandardTypes.BOOLEAN;
import static com.ixdaro.type.StandardTypes.DOUBLE_ARRAY;
import static com.ixdaro.type.StandardTypes.LOCAL_DATE;
import static com.ixdaro.type.StandardTypes.LONG;
import static com.ixdaro.type.StandardTypes.NULLABLE_BOOLEAN;
import static com.ixdaro.type.StandardTypes.NULLABLE_DOUBLE;
import static com.ixdaro.type.StandardTypes.NULLABLE_LOCAL_DATE;
import static com.ixdaro.type.StandardTypes.NULLABLE_LOCAL_DATE_TIME;
import static com.ixdaro.type.StandardTypes.NULLABLE_LOCAL_TIME;
import static com.ixdaro.type.StandardTypes.NULLABLE_LONG;
import static com.ixdaro.type.StandardTypes.NULLABLE_STRING;
import static com.ixdaro.type.StandardTypes.NULLABLE_TIMESTAMP;
import static com.ixdaro.type.StandardTypes.STRING;
import static com.ixdaro.type.StandardTypes.STRING_ARRAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.cloud.bigquery.TableId;
import com.ixdaro.database.bigquery.BigqueryTestSupport;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.qfs.store.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Discovering tables through the host's entry point (issue 4). */
class BigqueryDiscoverTest {

  /**
   * Expected type for binary columns, built by hand as a nullable object type whose value class is
   * byte[].
   */
  private static final IFieldType BYTES = FieldType.nullable(Types.TYPE_OBJECT, byte[].class);

  @Test
  void discoverTypesEveryColumnByItsBigqueryTypeAndMode() throws Exception {
    final BigqueryDatabaseApi api = BigqueryTestSupport.connect(Map.of());
    final SqlDataTable employees = BigqueryTestSupport.discover(api, "hr", "employees");
    assertEquals("employees", employees.getName());
    assertEquals(
        "`standin-project`.`hr`.`employees`", employees.getExternalTable().getSqlName());
    // Map equality ignores order. The pairs show nullability following the column, e.g. LONG for
    // id but NULLABLE_LONG for department_id.
    assertEquals(
        Map.of(
            "id", LONG, "name", STRING, "department_id", NULLABLE_LONG, "salary", NULLABLE_DOUBLE,
            "hired", LOCAL_DATE, "last_login", NULLABLE_TIMESTAMP, "active", BOOLEAN,
            "scores", DOUBLE_ARRAY, "badge", BYTES),
        types(employees));
    final Map<String, IFieldType> orders =
        types(BigqueryTestSupport.discover(api, "sales", "orders"));
    // orders covers the date-time and time-of-day types that employees lacks.
    assertEquals(
        List.of(NULLABLE_DOUBLE, NULLABLE_LOCAL_DATE_TIME, NULLABLE_LOCAL_TIME),
        List.of(orders.get("amount"), orders.get("shipped_at"), orders.get("pickup_time")));

    final SqlTableId missing = new SqlTableId(BigqueryTestSupport.PROJECT, "sales", "nope");
    final IllegalArgumentException refusal =
        assertThrows(IllegalArgumentException.class, () -> api.getManager().discoverTable(missing));
    // The expected message embeds TableId's own string form, so it follows whatever that class
    // prints.
    assertEquals(
        "Table " + TableId.of(BigqueryTestSupport.PROJECT, "sales", "nope") + " does not exist.",
        refusal.getMessage());
  }

  @Test
  void autoVectorizerGroupsNumberedColumnsOnlyWhenOn() throws Exception {
    final Map<String, IFieldType> scalars = new LinkedHashMap<>();
    scalars.put("id", LONG);
    scalars.put("name", STRING);
    scalars.put("category", NULLABLE_STRING);
    final Map<String, IFieldType> rest =
        Map.of(
            "in_stock", NULLABLE_BOOLEAN, "weight", NULLABLE_DOUBLE, "launched", NULLABLE_LOCAL_DATE,
            "tags", STRING_ARRAY, "thumbnail", BYTES);

    final SqlDataTable on =
        BigqueryTestSupport.discover(BigqueryTestSupport.connect(Map.of()), "sales", "products");
    final Map<String, IFieldType> expectedOn = new LinkedHashMap<>(scalars);
    expectedOn.put("price", DOUBLE_ARRAY);
    expectedOn.putAll(rest);
    assertEquals(expectedOn, types(on));
    // The merged field keeps the three underlying SQL columns, in index order.
    assertEquals(
        List.of("price_0", "price_1", "price_2"), on.getField("price").getSqlColumnNames());

    // Each map turns grouping off through one setting: the flag itself, a threshold of 4 that the
    // three price columns do not reach, or a delimiter that does not match the underscore in their
    // names.
    for (Map<String, String> off :
        List.of(
            Map.of("USE_AUTO_VECTORIZER", "false"),
            Map.of("MIN_THRESHOLD_FOR_AUTO_VECTORIZER", "4"),
            Map.of("AUTO_VECTORIZER_DELIMITER", "#"))) {
      final Map<String, IFieldType> expectedOff = new LinkedHashMap<>(scalars);
      List.of("price_0", "price_1", "price_2").forEach(p -> expectedOff.put(p, NULLABLE_DOUBLE));
      expectedOff.putAll(rest);
      final SqlDataTable table =
          BigqueryTestSupport.discover(BigqueryTestSupport.connect(off), "sales", "products");
      // off.toString() names the failing case in the assertion message.
      assertEquals(expectedOff, types(table), off.toString());
    }
  }

  private static Map<String, IFieldType> types(SqlDataTable table) {
    final Map<String, IFieldType> types = new LinkedHashMap<>();
    for (final ISqlFieldDescription field : table.getFields()) {
      types.put(field.getName(), field.getType());
    }
    return types;
  }
}
