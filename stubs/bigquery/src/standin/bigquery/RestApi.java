// Stand-in for Google BigQuery: the REST API (datasets, tables, table data, query jobs) and the
// OAuth token endpoint.
package standin.bigquery;

import static standin.bigquery.BigqueryStandIn.ANON;
import static standin.bigquery.BigqueryStandIn.PROJECT;
import static standin.bigquery.BigqueryStandIn.quote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import standin.bigquery.BigqueryStandIn.Col;

/** Serves {@code /token} and {@code /bigquery/v2/projects/{project}/...}. */
final class RestApi {

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();
  private static final Pattern PATH = Pattern.compile("/bigquery/v2/projects/([^/]+)/(.+)");

  /** Small page size so that listing tables really pages. */
  private static final int LIST_PAGE = 2;

  private static final int ROWS_PAGE = 10_000;
  private static final Map<String, Map<String, Object>> JOBS = new ConcurrentHashMap<>();
  private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
  private static final Map<String, Statement> RUNNING = new ConcurrentHashMap<>();
  private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

  private RestApi() {}

  private record Reply(int code, Object body) {}

  static void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      reply = route(ex);
    } catch (Exception e) {
      reply = error(500, e.toString(), "backendError");
    }
    final byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(reply.code(), bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  private static Reply route(HttpExchange ex) throws Exception {
    final String path = ex.getRequestURI().getPath();
    final Map<String, String> q = form(ex.getRequestURI().getRawQuery());
    byte[] raw;
    try (InputStream in = ex.getRequestBody()) {
      raw = in.readAllBytes();
    }
    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
        raw = in.readAllBytes();
      }
    }
    final String body = new String(raw, StandardCharsets.UTF_8);
    if (path.equals("/token")) {
      return token(form(body));
    }
    if (!BigqueryStandIn.authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
      return error(401, "Request had invalid authentication credentials.", "unauthorized");
    }
    final Matcher m = PATH.matcher(path);
    if (!m.matches() || !m.group(1).equals(PROJECT)) {
      return error(404, "Not found: " + path, "notFound");
    }
    final String[] p = m.group(2).split("/");
    try (Connection c = BigqueryStandIn.connect()) {
      switch (ex.getRequestMethod() + " " + p[0] + "/" + p.length) {
        case "GET datasets/1":
          return new Reply(
              200,
              page(
                  obj("kind", "bigquery#datasetList"),
                  "datasets",
                  BigqueryStandIn.datasets(c, false).stream()
                      .map(
                          d ->
                              (Object)
                                  obj(
                                      "kind",
                                      "bigquery#dataset",
                                      "id",
                                      PROJECT + ":" + d,
                                      "datasetReference",
                                      obj("projectId", PROJECT, "datasetId", d),
                                      "location",
                                      "US"))
                      .toList(),
                  q));
        case "GET datasets/3":
          if (!BigqueryStandIn.datasets(c, true).contains(p[1])) {
            return error(404, "Not found: Dataset " + PROJECT + ":" + p[1], "notFound");
          }
          final List<Object> tables = new ArrayList<>();
          for (final String t : BigqueryStandIn.tables(c, p[1])) {
            tables.add(
                obj(
                    "kind",
                    "bigquery#table",
                    "id",
                    PROJECT + ":" + p[1] + "." + t,
                    "tableReference",
                    ref(p[1], t),
                    "type",
                    "TABLE"));
          }
          final Map<String, Object> list =
              page(obj("kind", "bigquery#tableList"), "tables", tables, q);
          list.put("totalItems", tables.size());
          return new Reply(200, list);
        case "GET datasets/4":
          return table(c, p[1], p[3]);
        case "GET datasets/5":
          return tableData(c, p[1], p[3], q, obj("kind", "bigquery#tableDataList"));
        case "POST jobs/1":
          return insert(c, GSON.fromJson(body, JsonObject.class));
        case "GET jobs/2":
          return JOBS.containsKey(p[1]) ? new Reply(200, JOBS.get(p[1])) : jobNotFound(p[1]);
        case "POST jobs/3":
          return cancel(p[1]);
        case "GET queries/2":
          return results(c, p[1], q);
        default:
          return error(404, "Not found: " + path, "notFound");
      }
    }
  }

  private static Reply token(Map<String, String> f) {
    final JsonObject cr = BigqueryStandIn.credentials;
    if (!"refresh_token".equals(f.get("grant_type"))
        || !cr.get("refresh_token").getAsString().equals(f.get("refresh_token"))
        || !cr.get("client_id").getAsString().equals(f.get("client_id"))
        || !cr.get("client_secret").getAsString().equals(f.get("client_secret"))) {
      return new Reply(400, obj("error", "invalid_grant", "error_description", "Bad credentials"));
    }
    final String token = "standin-" + UUID.randomUUID();
    BigqueryStandIn.TOKENS.add(token);
    return new Reply(200, obj("access_token", token, "expires_in", 3600, "token_type", "Bearer"));
  }

  private static Reply table(Connection c, String dataset, String table) throws SQLException {
    final List<Col> cols = BigqueryStandIn.columns(c, dataset, table);
    if (cols == null) {
      return error(404, "Not found: Table " + PROJECT + ":" + dataset + "." + table, "notFound");
    }
    final long[] times = BigqueryStandIn.times(c, dataset, table);
    // numBytes is always "0" and location always "US" in this stub, whereas BigQuery reports the
    // table's actual stored size and its dataset's location.
    return new Reply(
        200,
        obj(
            "kind",
            "bigquery#table",
            "id",
            PROJECT + ":" + dataset + "." + table,
            "tableReference",
            ref(dataset, table),
            "schema",
            schema(cols),
            "numRows",
            Long.toString(BigqueryStandIn.count(c, dataset, table)),
            "numBytes",
            "0",
            "creationTime",
            Long.toString(times[0]),
            "lastModifiedTime",
            Long.toString(times[1]),
            "type",
            "TABLE",
            "location",
            "US"));
  }

  /** Rows of a table in the f/v form, from startIndex or pageToken, at most maxResults. */
  private static Reply tableData(
      Connection c, String dataset, String table, Map<String, String> q, Map<String, Object> out)
      throws SQLException {
    final List<Col> cols = BigqueryStandIn.columns(c, dataset, table);
    if (cols == null) {
      return error(404, "Not found: Table " + PROJECT + ":" + dataset + "." + table, "notFound");
    }
    final long total = BigqueryStandIn.count(c, dataset, table);
    // Page tokens here are plain row offsets. A non-numeric pageToken makes Long.parseLong throw,
    // which handle turns into a 500. BigQuery's tokens are opaque strings.
    final long start =
        Long.parseLong(q.getOrDefault("pageToken", q.getOrDefault("startIndex", "0")));
    final long max = Long.parseLong(q.getOrDefault("maxResults", "" + ROWS_PAGE));
    final boolean int64Ts = "true".equals(q.get("formatOptions.useInt64Timestamp"));
    final List<Object> rows = new ArrayList<>();
    try (PreparedStatement ps =
        c.prepareStatement(
            "SELECT * FROM "
                + quote(dataset, table)
                + " ORDER BY _ROWID_ OFFSET ? ROWS FETCH NEXT ? ROWS ONLY")) {
      ps.setLong(1, start);
      ps.setLong(2, max);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          final List<Object> f = new ArrayList<>();
          for (int i = 0; i < cols.size(); i++) {
            f.add(
                obj(
                    "v",
                    cell(BigqueryStandIn.value(rs.getObject(i + 1)), cols.get(i).type(), int64Ts)));
          }
          rows.add(obj("f", f));
        }
      }
    }
    out.put("totalRows", Long.toString(total));
    if (!rows.isEmpty()) {
      out.put("rows", rows);
    }
    if (start + rows.size() < total) {
      out.put("pageToken", Long.toString(start + rows.size()));
    }
    return new Reply(200, out);
  }

  private static Reply insert(Connection c, JsonObject body) {
    final JsonObject conf = body.getAsJsonObject("configuration");
    final JsonObject query = conf.getAsJsonObject("query");
    final JsonObject jobRef = body.getAsJsonObject("jobReference");
    final String id =
        jobRef != null && jobRef.has("jobId")
            ? jobRef.get("jobId").getAsString()
            : UUID.randomUUID().toString();
    if (JOBS.containsKey(id)) {
      return error(409, "Already Exists: Job " + PROJECT + ":US." + id, "duplicate");
    }
    final long created = System.currentTimeMillis();
    final Map<String, Object> status = obj("state", "RUNNING");
    // totalBytesProcessed is fixed at "0" and cacheHit at false, unlike BigQuery, which reports
    // the bytes the query actually scanned and whether its result came from cache.
    final Map<String, Object> stats = obj("totalBytesProcessed", "0", "cacheHit", false);
    final Map<String, Object> statistics =
        obj("creationTime", "" + created, "startTime", "" + created, "query", stats);
    final Map<String, Object> job =
        obj(
            "kind",
            "bigquery#job",
            "id",
            PROJECT + ":US." + id,
            "jobReference",
            obj("projectId", PROJECT, "jobId", id, "location", "US"),
            "configuration",
            conf,
            "status",
            status,
            "statistics",
            statistics,
            "user_email",
            "standin@" + PROJECT + ".iam.gserviceaccount.com");
    JOBS.put(id, job);
    // The statement runs inside this request, so the reply already has state DONE (or carries the
    // error). BigQuery runs jobs asynchronously, and its insert reply can still show PENDING or
    // RUNNING.
    final long timeout = conf.has("jobTimeoutMs") ? conf.get("jobTimeoutMs").getAsLong() : 0;
    String type = "SELECT";
    try {
      if (timeout > 0) {
        try (Statement st = c.createStatement()) {
          st.execute("SET QUERY_TIMEOUT " + timeout);
        }
      }
      final SqlTranslator.Translated t =
          SqlTranslator.translate(c, query.get("query").getAsString(), params(query));
      if (t.query()) {
        final String table = "anon_" + id.replaceAll("\\W", "_");
        run(
            c,
            id,
            "CREATE TABLE " + quote(ANON, table) + " AS " + t.statements().get(0),
            t.binds());
        final List<Col> cols = BigqueryStandIn.columns(c, ANON, table);
        for (int i = 0; i < cols.size(); i++) {
          if (!cols.get(i).name().matches("[A-Za-z_]\\w*")) {
            run(
                c,
                id,
                "ALTER TABLE "
                    + quote(ANON, table)
                    + " ALTER COLUMN \""
                    + cols.get(i).name().replace("\"", "\"\"")
                    + "\" RENAME TO \"f"
                    + i
                    + "_\"",
                List.of());
          }
        }
        BigqueryStandIn.touch(c, ANON, table);
        RESULTS.put(id, table);
        query.add("destinationTable", GSON.toJsonTree(ref(ANON, table)));
      } else {
        long affected = 0;
        for (final String s : t.statements()) {
          affected = run(c, id, s, t.binds());
          final Matcher changed = SqlTranslator.CHANGED.matcher(s);
          if (changed.find()) {
            BigqueryStandIn.touch(c, changed.group(1), changed.group(2));
          }
        }
        final String last = t.statements().get(t.statements().size() - 1).trim();
        type = last.substring(0, last.indexOf(' ')).toUpperCase();
        if (!type.equals("CREATE") && !type.equals("DROP")) {
          stats.put("numDmlAffectedRows", Long.toString(affected));
        }
        type = type.equals("CREATE") || type.equals("DROP") ? type + "_TABLE" : type;
      }
    } catch (SQLException e) {
      final boolean stopped = e.getErrorCode() == 57014;
      final String message =
          !stopped
              ? e.getMessage()
              : CANCELLED.remove(id)
                  ? "Job execution was cancelled: User requested cancellation"
                  : "Job execution was cancelled: Job timed out after " + timeout + " ms";
      final Map<String, Object> err =
          obj(
              "reason",
              stopped ? "stopped" : "invalidQuery",
              "location",
              "query",
              "message",
              message);
      status.put("errorResult", err);
      status.put("errors", List.of(err));
    }
    stats.put("statementType", type);
    statistics.put("endTime", "" + System.currentTimeMillis());
    status.put("state", "DONE");
    return new Reply(200, job);
  }

  private static long run(Connection c, String id, String sql, List<Object> binds)
      throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      if (ps.getParameterMetaData().getParameterCount() == binds.size()) {
        for (int i = 0; i < binds.size(); i++) {
          ps.setObject(i + 1, binds.get(i));
        }
      }
      RUNNING.put(id, ps);
      try {
        return ps.executeLargeUpdate();
      } finally {
        RUNNING.remove(id);
      }
    }
  }

  private static Reply cancel(String id) throws SQLException {
    if (!JOBS.containsKey(id)) {
      return jobNotFound(id);
    }
    final Statement running = RUNNING.get(id);
    if (running != null) {
      CANCELLED.add(id);
      running.cancel();
    }
    return new Reply(200, obj("kind", "bigquery#jobCancelResponse", "job", JOBS.get(id)));
  }

  @SuppressWarnings("unchecked")
  private static Reply results(Connection c, String id, Map<String, String> q) throws SQLException {
    final Map<String, Object> job = JOBS.get(id);
    if (job == null) {
      return jobNotFound(id);
    }
    final Map<String, Object> status = (Map<String, Object>) job.get("status");
    final Map<String, Object> out =
        obj("kind", "bigquery#getQueryResultsResponse", "jobReference", job.get("jobReference"));
    // The timeoutMs query parameter is ignored, so an unfinished job gets jobComplete false at
    // once. BigQuery waits up to that timeout for the job to finish.
    if (!"DONE".equals(status.get("state"))) {
      out.put("jobComplete", false);
      return new Reply(200, out);
    }
    final Map<String, Object> err = (Map<String, Object>) status.get("errorResult");
    if (err != null) {
      return error(400, (String) err.get("message"), (String) err.get("reason"));
    }
    out.put("jobComplete", true);
    final String table = RESULTS.get(id);
    // For a DML job, BigQuery's response also carries numDmlAffectedRows. Here a job without a
    // result table gets only an empty schema and totalRows "0".
    if (table == null) {
      out.put("schema", obj("fields", List.of()));
      out.put("totalRows", "0");
      return new Reply(200, out);
    }
    out.put("schema", schema(BigqueryStandIn.columns(c, ANON, table)));
    return tableData(c, ANON, table, q, out);
  }

  private static Map<String, Object> params(JsonObject query) {
    final Map<String, Object> out = new HashMap<>();
    if (query.has("queryParameters")) {
      for (final JsonElement e : query.getAsJsonArray("queryParameters")) {
        final JsonObject p = e.getAsJsonObject();
        out.put(
            p.get("name").getAsString(),
            param(p.getAsJsonObject("parameterType"), p.getAsJsonObject("parameterValue")));
      }
    }
    return out;
  }

  private static Object param(JsonObject type, JsonObject value) {
    if ("ARRAY".equals(type.get("type").getAsString())) {
      final List<Object> values = new ArrayList<>();
      if (value != null && value.has("arrayValues")) {
        for (final JsonElement e : value.getAsJsonArray("arrayValues")) {
          values.add(param(type.getAsJsonObject("arrayType"), e.getAsJsonObject()));
        }
      }
      return values.toArray();
    }
    if (value == null || !value.has("value") || value.get("value").isJsonNull()) {
      return null;
    }
    final String s = value.get("value").getAsString();
    return switch (type.get("type").getAsString()) {
      case "INT64" -> Long.parseLong(s);
      case "FLOAT64" -> Double.parseDouble(s);
      case "BOOL" -> Boolean.parseBoolean(s);
      case "NUMERIC", "BIGNUMERIC" -> new BigDecimal(s);
      case "DATE" -> LocalDate.parse(s);
      case "DATETIME" -> LocalDateTime.parse(s.trim().replace(' ', 'T'));
      case "TIME" -> LocalTime.parse(s);
      case "BYTES" -> Base64.getDecoder().decode(s);
      case "TIMESTAMP" -> timestamp(s.trim().replace(' ', 'T').replace("UTC", "Z"));
      default -> s;
    };
  }

  /** A TIMESTAMP parameter: ISO date-time with an optional offset (UTC when absent). */
  private static OffsetDateTime timestamp(String t) {
    t = t.matches(".*[+-]\\d\\d$") ? t + ":00" : t;
    return t.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")
        ? OffsetDateTime.parse(t)
        : LocalDateTime.parse(t).atOffset(ZoneOffset.UTC);
  }

  /** A value in BigQuery's JSON row form. */
  private static Object cell(Object v, String type, boolean int64Ts) {
    if (v == null) {
      return null;
    } else if (v instanceof Object[]) {
      final List<Object> out = new ArrayList<>();
      for (final Object e : (Object[]) v) {
        out.add(obj("v", cell(e, type, int64Ts)));
      }
      return out;
    }
    return switch (type) {
      case "INT64" -> Long.toString(((Number) v).longValue());
      case "FLOAT64" -> Double.toString(((Number) v).doubleValue());
      case "NUMERIC" -> new BigDecimal(v.toString()).toPlainString();
      case "BYTES" -> Base64.getEncoder().encodeToString((byte[]) v);
      case "TIMESTAMP" ->
          int64Ts
              ? Long.toString(BigqueryStandIn.micros((Instant) v))
              : BigDecimal.valueOf(BigqueryStandIn.micros((Instant) v), 6).toPlainString();
      case "DATETIME" -> DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) v);
      case "TIME" -> DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) v);
      default -> v.toString();
    };
  }

  private static Map<String, Object> schema(List<Col> cols) {
    final List<Object> fields = new ArrayList<>();
    for (final Col col : cols) {
      final String legacy =
          switch (col.type()) {
            case "INT64" -> "INTEGER";
            case "FLOAT64" -> "FLOAT";
            case "BOOL" -> "BOOLEAN";
            default -> col.type();
          };
      fields.add(obj("name", col.name(), "type", legacy, "mode", col.mode()));
    }
    return obj("fields", fields);
  }

  private static Map<String, Object> page(
      Map<String, Object> out, String key, List<Object> items, Map<String, String> q) {
    // List page tokens are numeric offsets into the full list. A non-numeric token throws and
    // becomes a 500, where BigQuery uses opaque tokens.
    final int start = Integer.parseInt(q.getOrDefault("pageToken", "0"));
    final int end =
        Math.min(
            items.size(), start + Integer.parseInt(q.getOrDefault("maxResults", "" + LIST_PAGE)));
    out.put(key, items.subList(start, end));
    if (end < items.size()) {
      out.put("nextPageToken", Integer.toString(end));
    }
    return out;
  }

  private static Map<String, Object> ref(String dataset, String table) {
    return obj("projectId", PROJECT, "datasetId", dataset, "tableId", table);
  }

  private static Reply jobNotFound(String id) {
    return error(404, "Not found: Job " + PROJECT + ":US." + id, "notFound");
  }

  private static Reply error(int code, String message, String reason) {
    final String status =
        switch (code) {
          case 401 -> "UNAUTHENTICATED";
          case 404 -> "NOT_FOUND";
          case 409 -> "ALREADY_EXISTS";
          case 500 -> "INTERNAL";
          default -> "INVALID_ARGUMENT";
        };
    return new Reply(
        code,
        obj(
            "error",
            obj(
                "code", code,
                "message", message,
                "status", status,
                "errors", List.of(obj("reason", reason, "message", message, "domain", "global")))));
  }

  private static Map<String, String> form(String raw) {
    final Map<String, String> out = new HashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (final String kv : raw.split("&")) {
        final int eq = kv.indexOf('=');
        out.put(
            URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  private static Map<String, Object> obj(Object... kv) {
    final Map<String, Object> out = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      out.put((String) kv[i], kv[i + 1]);
    }
    return out;
  }
}
