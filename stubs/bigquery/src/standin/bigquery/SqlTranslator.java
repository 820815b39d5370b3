// Stand-in for Google BigQuery: translates BigQuery standard SQL to H2 SQL.
package standin.bigquery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Rewrites the BigQuery SQL the plug-in and the host emit into H2 SQL: backtick identifiers,
 * {@code @name} parameters (bound positionally), {@code IN UNNEST}, array literals, {@code
 * ARRAY_AGG(x IGNORE NULLS ORDER BY i)}, {@code ARRAY_LENGTH}, {@code IF}, typed literals, BigQuery
 * type names in DDL and casts, and {@code FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS(n)}.
 */
final class SqlTranslator {

  /** H2 statements to run in order, the values of their {@code ?}, and whether it is a query. */
  record Translated(List<String> statements, List<Object> binds, boolean query) {}

  private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern TIME_TRAVEL =
      Pattern.compile(
          "(?<![\\w`])(?!(?:FROM|JOIN)\\b)((?:`[^`]+`|[\\w-]+)(?:\\s*\\.\\s*(?:`[^`]+`|[\\w-]+))*)"
              + "(\\s+(?:AS\\s+)?(?!FOR\\b)(?:`[^`]+`|\\w+))?"
              + "\\s+FOR\\s+SYSTEM_TIME\\s+AS\\s+OF\\s+TIMESTAMP_MILLIS\\s*\\(\\s*(\\d+)\\s*\\)",
          CI);
  private static final Pattern ARRAY_AGG =
      Pattern.compile(
          "\\bARRAY_AGG\\s*\\(([^()]*?)\\s+IGNORE\\s+NULLS(?:\\s+ORDER\\s+BY\\s+([^()]*?))?\\s*\\)",
          CI);
  private static final Pattern DDL_TYPE =
      Pattern.compile(
          "(?<![\"\\w])(?:ARRAY\\s*<\\s*(\\w+)\\s*>|"
              + "(INT64|FLOAT64|BOOL|STRING|BYTES|BIGNUMERIC|NUMERIC|DATETIME|TIMESTAMP))(?![\"\\w])");
  private static final Pattern CAST_TYPE =
      Pattern.compile(
          "\\bAS\\s+(INT64|FLOAT64|BOOL|STRING|BYTES|BIGNUMERIC|NUMERIC|DATETIME)\\s*\\)", CI);
  private static final Pattern CREATE_OR_REPLACE =
      Pattern.compile("^\\s*CREATE\\s+OR\\s+REPLACE\\s+TABLE\\s+([^\\s(]+)", CI);
  private static final Pattern LITERAL = Pattern.compile("'\u0001(\\d+)'");

  /** The table a DDL or DML statement changes. */
  static final Pattern CHANGED =
      Pattern.compile(
          "^\\s*(?:CREATE\\s+TABLE(?:\\s+IF\\s+NOT\\s+EXISTS)?|INSERT\\s+INTO|DELETE\\s+FROM|UPDATE"
              + "|DROP\\s+TABLE(?:\\s+IF\\s+EXISTS)?|TRUNCATE\\s+TABLE|MERGE\\s+INTO)"
              + "\\s+\"([^\"]+)\"\\s*\\.\\s*\"([^\"]+)\"",
          CI);

  private SqlTranslator() {}

  static Translated translate(Connection c, String sql, Map<String, Object> params)
      throws SQLException {
    sql = timeTravel(c, sql);
    final List<String> literals = new ArrayList<>();
    final List<Object> binds = new ArrayList<>();
    final StringBuilder out = new StringBuilder();
    for (int i = 0; i < sql.length(); i++) {
      final char ch = sql.charAt(i);
      if (ch == '\'' || ch == '"') {
        final StringBuilder lit = new StringBuilder();
        int j = i + 1;
        for (; j < sql.length() && sql.charAt(j) != ch; j++) {
          char x = sql.charAt(j);
          if (x == '\\' && j + 1 < sql.length()) {
            x = sql.charAt(++j);
            x = x == 'n' ? '\n' : x == 't' ? '\t' : x;
          }
          lit.append(x);
        }
        out.append("'\u0001").append(literals.size()).append('\'');
        literals.add(lit.toString());
        i = j;
      } else if (ch == '`') {
        final int j = sql.indexOf('`', i + 1);
        out.append(
            Arrays.stream(sql.substring(i + 1, j).split("\\."))
                .map(p -> '"' + p + '"')
                .collect(Collectors.joining(".")));
        i = j;
      } else if (ch == '@'
          && i + 1 < sql.length()
          && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
        int j = i + 1;
        while (j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j))) {
          j++;
        }
        final String name = sql.substring(i + 1, j);
        if (!params.containsKey(name)) {
          throw new SQLException("Query parameter '" + name + "' not found");
        }
        binds.add(params.get(name));
        out.append('?');
        i = j - 1;
      } else {
        out.append(ch);
      }
    }
    String s = out.toString();
    s =
        s.replaceAll(
            "\"" + Pattern.quote(BigqueryStandIn.PROJECT) + "\"\\s*\\.\\s*(?=\"[^\"]*\"\\s*\\.)",
            "");
    s = s.replaceAll("(?i)\\bIN\\s+UNNEST\\s*\\(", "= ANY(");
    s = s.replaceAll("(^|[^\\w\"\\])\\s])(\\s*)\\[", "$1$2ARRAY[");
    s =
        ARRAY_AGG
            .matcher(s)
            .replaceAll(
                m ->
                    Matcher.quoteReplacement(
                        "ARRAY_AGG("
                            + m.group(1)
                            + (m.group(2) == null ? "" : " ORDER BY " + m.group(2))
                            + ") FILTER (WHERE "
                            + m.group(1)
                            + " IS NOT NULL)"));
    s = s.replaceAll("(?i)\\bARRAY_LENGTH\\s*\\(", "CARDINALITY(");
    s = s.replaceAll("(?i)\\bIF\\s*\\(", "CASEWHEN(");
    s = s.replaceAll("(?i)\\bTIMESTAMP\\s*(?='\u0001)", "TIMESTAMP WITH TIME ZONE ");
    s = s.replaceAll("(?i)\\bDATETIME\\s*(?='\u0001)", "TIMESTAMP ");
    s = s.replaceAll("(?i)\\b(?:BIG)?NUMERIC\\s*('\u0001\\d+')", "CAST($1 AS NUMERIC(38, 9))");
    s = CAST_TYPE.matcher(s).replaceAll(m -> "AS " + h2Type(m.group(1).toUpperCase()) + ")");
    final List<String> statements = new ArrayList<>();
    final Matcher replace = CREATE_OR_REPLACE.matcher(s);
    if (replace.find()) {
      statements.add("DROP TABLE IF EXISTS " + replace.group(1));
      s = "CREATE TABLE " + s.substring(replace.start(1));
    }
    if (s.matches("(?is)\\s*CREATE\\s+TABLE\\b.*") && !s.matches("(?is).*\\bSELECT\\b.*")) {
      s =
          DDL_TYPE
              .matcher(s)
              .replaceAll(
                  m -> m.group(1) != null ? h2Type(m.group(1)) + " ARRAY" : h2Type(m.group(2)));
    }
    final Matcher lit = LITERAL.matcher(s);
    s =
        lit.replaceAll(
            m ->
                Matcher.quoteReplacement(
                    "'" + literals.get(Integer.parseInt(m.group(1))).replace("'", "''") + "'"));
    statements.add(s);
    return new Translated(statements, binds, s.matches("(?is)[\\s(]*(SELECT|WITH)\\b.*"));
  }

  private static String h2Type(String bigqueryType) {
    return switch (bigqueryType) {
      case "INT64" -> "BIGINT";
      case "FLOAT64" -> "DOUBLE PRECISION";
      case "BOOL" -> "BOOLEAN";
      case "STRING" -> "VARCHAR";
      case "BYTES" -> "VARBINARY";
      case "NUMERIC", "BIGNUMERIC" -> "NUMERIC(38, 9)";
      case "DATETIME" -> "TIMESTAMP";
      case "TIMESTAMP" -> "TIMESTAMP WITH TIME ZONE";
      default -> bigqueryType;
    };
  }

  /**
   * Removes each {@code FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS(n)}: the stand-in keeps no history,
   * so it answers from the current data when n is not before the table's last modification and
   * refuses otherwise.
   */
  private static String timeTravel(Connection c, String sql) throws SQLException {
    final Matcher m = TIME_TRAVEL.matcher(sql);
    final StringBuilder out = new StringBuilder();
    while (m.find()) {
      final String[] parts = m.group(1).replaceAll("[`\\s]", "").split("\\.");
      if (parts.length < 2) {
        throw new SQLException("Time travel needs a dataset-qualified table: " + m.group(1));
      }
      final String dataset = parts[parts.length - 2];
      final String table = parts[parts.length - 1];
      final long[] times = BigqueryStandIn.times(c, dataset, table);
      final long asOf = Long.parseLong(m.group(3));
      if (times == null) {
        throw new SQLException(
            "Not found: Table " + BigqueryStandIn.PROJECT + ":" + dataset + "." + table);
      }
      if (asOf < times[1]) {
        throw new SQLException(
            "Invalid snapshot time "
                + asOf
                + " for table "
                + dataset
                + "."
                + table
                + ": the table was modified at "
                + times[1]
                + " and no earlier version is kept");
      }
      m.appendReplacement(
          out, Matcher.quoteReplacement(m.group(1) + (m.group(2) == null ? "" : m.group(2))));
    }
    m.appendTail(out);
    return out.toString();
  }
}
