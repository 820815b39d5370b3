// Stand-in for Google BigQuery: REST API, OAuth token endpoint and Storage Read API over H2.
package standin.bigquery;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.h2.tools.RunScript;

/**
 * A small BigQuery server: project {@value #PROJECT}, datasets are H2 schemas seeded from {@code
 * seed.sql}. HTTPS (REST and token endpoint) on 127.0.0.2:443, gRPC BigQueryRead on 127.0.0.3:443.
 */
public final class BigqueryStandIn {

  static final String PROJECT = "standin-project";

  /** Hidden dataset holding the anonymous result tables of query jobs. */
  static final String ANON = "_anon";

  private static final String URL =
      "jdbc:h2:mem:bigquery;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
          + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;TIME ZONE=UTC";

  /** Access tokens issued by the token endpoint. */
  static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

  static JsonObject credentials;
  private static final AtomicLong CLOCK = new AtomicLong();
  private static Connection keeper;
  private static HttpsServer rest;
  private static Server grpc;

  private BigqueryStandIn() {}

  /** Column of a table or result: name, BigQuery standard type and mode. */
  record Col(String name, String type, String mode) {}

  public static void main(String[] args) throws Exception {
    start();
    System.out.println(
        "BigQuery stand-in listening: REST and token endpoint on https://127.0.0.2:443"
            + " (bigquery.googleapis.com, oauth2.googleapis.com), Storage Read gRPC on"
            + " 127.0.0.3:443 (bigquerystorage.googleapis.com)");
    Thread.currentThread().join();
  }

  /** Starts the stand-in once per JVM; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (rest != null) {
      return;
    }
    final Path dir = Path.of(System.getProperty("standin.bigquery.dir", "stubs/bigquery"));
    credentials =
        new Gson().fromJson(Files.readString(dir.resolve("credentials.json")), JsonObject.class);
    keeper = DriverManager.getConnection(URL);
    try (Reader seed = Files.newBufferedReader(dir.resolve("seed.sql"))) {
      RunScript.execute(keeper, seed);
    }
    keeper.createStatement().execute("CREATE SCHEMA \"" + ANON + "\"");
    for (final String dataset : datasets(keeper, true)) {
      for (final String table : tables(keeper, dataset)) {
        touch(keeper, dataset, table);
      }
    }
    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
      keyStore.load(in, "changeit".toCharArray());
    }
    final KeyManagerFactory kmf =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    final SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    rest = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
    rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
    rest.createContext("/", RestApi::handle);
    rest.setExecutor(
        Executors.newCachedThreadPool(
            r -> {
              final Thread t = new Thread(r, "bigquery-standin-rest");
              t.setDaemon(true);
              return t;
            }));
    rest.start();
    grpc =
        NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.3", 443))
            .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(kmf)).build())
            .addService(ServerInterceptors.intercept(new ReadApi(), new TokenCheck()))
            .build()
            .start();
  }

  /** Stops both servers and drops the data. */
  public static synchronized void stop() throws SQLException {
    if (rest == null) {
      return;
    }
    rest.stop(0);
    grpc.shutdownNow();
    keeper.createStatement().execute("SHUTDOWN");
    rest = null;
    TOKENS.clear();
  }

  static boolean authorized(String header) {
    return header != null && header.startsWith("Bearer ") && TOKENS.contains(header.substring(7));
  }

  /** Refuses gRPC calls without an issued token. */
  private static final class TokenCheck implements ServerInterceptor {
    private static final Metadata.Key<String> AUTH =
        Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(
        ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
      if (!authorized(headers.get(AUTH))) {
        call.close(Status.UNAUTHENTICATED.withDescription("Invalid access token"), new Metadata());
        return new ServerCall.Listener<>() {};
      }
      return next.startCall(call, headers);
    }
  }

  static Connection connect() throws SQLException {
    return DriverManager.getConnection(URL);
  }

  static String quote(String dataset, String table) {
    return '"' + dataset.replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + '"';
  }

  static List<String> datasets(Connection c, boolean withHidden) throws SQLException {
    return strings(
            c,
            "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN"
                + " ('INFORMATION_SCHEMA', 'PUBLIC') ORDER BY SCHEMA_NAME",
            null)
        .stream()
        .filter(d -> withHidden || !d.startsWith("_"))
        .toList();
  }

  static List<String> tables(Connection c, String dataset) throws SQLException {
    return strings(
        c,
        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND"
            + " TABLE_NAME <> '__TABLES__' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME",
        dataset);
  }

  private static List<String> strings(Connection c, String sql, String arg) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      if (arg != null) {
        ps.setString(1, arg);
      }
      final List<String> out = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(rs.getString(1));
        }
      }
      return out;
    }
  }

  /** The table's columns, or null when it does not exist. */
  static List<Col> columns(Connection c, String dataset, String table) throws SQLException {
    if (table.equals("__TABLES__") || !tables(c, dataset).contains(table)) {
      return null;
    }
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM " + quote(dataset, table) + " WHERE FALSE")) {
      return columns(rs.getMetaData());
    }
  }

  static List<Col> columns(ResultSetMetaData m) throws SQLException {
    final List<Col> cols = new ArrayList<>();
    for (int i = 1; i <= m.getColumnCount(); i++) {
      final String h2 = m.getColumnTypeName(i);
      final boolean repeated = h2.endsWith(" ARRAY");
      final String mode =
          repeated
              ? "REPEATED"
              : m.isNullable(i) == ResultSetMetaData.columnNoNulls ? "REQUIRED" : "NULLABLE";
      cols.add(
          new Col(
              m.getColumnLabel(i),
              bigqueryType(repeated ? h2.substring(0, h2.length() - 6) : h2, m.getScale(i)),
              mode));
    }
    return cols;
  }

  /**
   * H2 DECIMAL or NUMERIC columns of scale 0 come out as INT64, whereas in BigQuery a NUMERIC
   * column stays NUMERIC. Any type not listed comes out as STRING, so this stub never reports
   * BigQuery's own BIGNUMERIC, GEOGRAPHY, JSON, STRUCT or INTERVAL types.
   */
  private static String bigqueryType(String h2, int scale) {
    return switch (h2) {
      case "BIGINT", "INTEGER", "SMALLINT", "TINYINT" -> "INT64";
      case "DOUBLE PRECISION", "REAL", "DECFLOAT" -> "FLOAT64";
      case "NUMERIC", "DECIMAL" -> scale == 0 ? "INT64" : "NUMERIC";
      case "BOOLEAN" -> "BOOL";
      case "DATE", "TIME" -> h2;
      case "TIMESTAMP" -> "DATETIME";
      case "TIMESTAMP WITH TIME ZONE" -> "TIMESTAMP";
      case "BINARY VARYING", "BINARY", "BINARY LARGE OBJECT" -> "BYTES";
      default -> "STRING";
    };
  }

  /** A JDBC value as BigQuery holds it: LocalDate, LocalDateTime, LocalTime, Instant, arrays. */
  static Object value(Object o) throws SQLException {
    if (o instanceof java.sql.Array) {
      final Object[] in = (Object[]) ((java.sql.Array) o).getArray();
      final Object[] out = new Object[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = value(in[i]);
      }
      return out;
    } else if (o instanceof java.sql.Date) {
      return ((java.sql.Date) o).toLocalDate();
    } else if (o instanceof java.sql.Timestamp) {
      return ((java.sql.Timestamp) o).toLocalDateTime();
    } else if (o instanceof java.sql.Time) {
      return ((java.sql.Time) o).toLocalTime();
    } else if (o instanceof OffsetDateTime) {
      return ((OffsetDateTime) o).toInstant();
    } else if (o instanceof BigDecimal && ((BigDecimal) o).scale() == 0) {
      return ((BigDecimal) o).longValueExact();
    }
    return o;
  }

  static long micros(Instant i) {
    return i.getEpochSecond() * 1_000_000L + i.getNano() / 1000;
  }

  static long count(Connection c, String dataset, String table) throws SQLException {
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quote(dataset, table))) {
      rs.next();
      return rs.getLong(1);
    }
  }

  /** Creation and last modification time (epoch ms) of a table, or null when unknown. */
  static long[] times(Connection c, String dataset, String table) throws SQLException {
    try (PreparedStatement ps =
        c.prepareStatement(
            "SELECT \"creation_time\", \"last_modified_time\" FROM "
                + quote(dataset, "__TABLES__")
                + " WHERE \"table_id\" = ?")) {
      ps.setString(1, table);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new long[] {rs.getLong(1), rs.getLong(2)} : null;
      }
    } catch (SQLException e) {
      return null;
    }
  }

  /** Records that a table was created, changed or dropped, in its dataset's __TABLES__. */
  static void touch(Connection c, String dataset, String table) throws SQLException {
    final long now = CLOCK.updateAndGet(p -> Math.max(p + 1, System.currentTimeMillis()));
    final String meta = quote(dataset, "__TABLES__");
    try (Statement st = c.createStatement()) {
      // This __TABLES__ holds only table_id, creation_time, last_modified_time and row_count,
      // while BigQuery's __TABLES__ also has project_id, dataset_id, size_bytes and type.
      st.execute(
          "CREATE TABLE IF NOT EXISTS "
              + meta
              + " (\"table_id\" VARCHAR PRIMARY KEY, \"creation_time\" BIGINT NOT NULL,"
              + " \"last_modified_time\" BIGINT NOT NULL, \"row_count\" BIGINT NOT NULL)");
    }
    final boolean exists = tables(c, dataset).contains(table);
    final long[] times = times(c, dataset, table);
    try (PreparedStatement ps =
        c.prepareStatement(
            exists
                ? "MERGE INTO " + meta + " KEY (\"table_id\") VALUES (?, ?, ?, ?)"
                : "DELETE FROM " + meta + " WHERE \"table_id\" = ?")) {
      ps.setString(1, table);
      if (exists) {
        ps.setLong(2, times == null ? now : times[0]);
        ps.setLong(3, now);
        ps.setLong(4, count(c, dataset, table));
      }
      ps.executeUpdate();
    }
  }
}
