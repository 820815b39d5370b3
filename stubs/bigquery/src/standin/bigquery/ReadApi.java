// Stand-in for Google BigQuery: the Storage Read API (gRPC BigQueryRead) serving Arrow batches.
package standin.bigquery;

import static standin.bigquery.BigqueryStandIn.quote;

import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamRequest;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.TimeMicroVector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import standin.bigquery.BigqueryStandIn.Col;

/**
 * Read sessions over a table's rows (in H2 row order): each stream is a row range; a split cuts a
 * range at the requested fraction.
 */
final class ReadApi extends BigQueryReadGrpc.BigQueryReadImplBase {

  /** A session gets one stream per this many rows, up to the requested maximum. */
  private static final long ROWS_PER_STREAM = 2000;

  private static final int BATCH_ROWS = 1000;
  private static final BufferAllocator ALLOCATOR = new RootAllocator();
  private final Map<String, Range> streams = new ConcurrentHashMap<>();
  private final AtomicLong ids = new AtomicLong();

  private record Range(String dataset, String table, long start, long end) {}

  @Override
  public void createReadSession(CreateReadSessionRequest req, StreamObserver<ReadSession> out) {
    // projects/{p}/datasets/{d}/tables/{t}
    final String[] p = req.getReadSession().getTable().split("/");
    try (Connection c = BigqueryStandIn.connect()) {
      // Only the table path is taken from the request. The requested data format, selected fields,
      // row restriction and snapshot time are ignored, so every column and row is served as Arrow.
      // BigQuery applies those read options and can also serve Avro.
      final List<Col> cols = p.length == 6 ? BigqueryStandIn.columns(c, p[3], p[5]) : null;
      if (cols == null) {
        out.onError(
            Status.NOT_FOUND
                .withDescription("Not found: Table " + req.getReadSession().getTable())
                .asRuntimeException());
        return;
      }
      final long rows = BigqueryStandIn.count(c, p[3], p[5]);
      final long max = req.getMaxStreamCount() > 0 ? req.getMaxStreamCount() : Long.MAX_VALUE;
      final long n = Math.min(max, (rows + ROWS_PER_STREAM - 1) / ROWS_PER_STREAM);
      // The location in the session name is always us in this stub, while BigQuery uses the
      // table's own location.
      final String session =
          "projects/" + p[1] + "/locations/us/sessions/s" + ids.incrementAndGet();
      final ByteArrayOutputStream schema = new ByteArrayOutputStream();
      MessageSerializer.serialize(new WriteChannel(Channels.newChannel(schema)), schema(cols));
      final ReadSession.Builder b =
          ReadSession.newBuilder()
              .setName(session)
              .setTable(req.getReadSession().getTable())
              .setDataFormat(DataFormat.ARROW)
              .setArrowSchema(
                  ArrowSchema.newBuilder()
                      .setSerializedSchema(ByteString.copyFrom(schema.toByteArray())))
              .setEstimatedRowCount(rows)
              .setExpireTime(
                  Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond() + 6 * 3600));
      for (long i = 0; i < n; i++) {
        b.addStreams(stream(session, new Range(p[3], p[5], rows * i / n, rows * (i + 1) / n)));
      }
      out.onNext(b.build());
      out.onCompleted();
    } catch (Exception e) {
      out.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
    }
  }

  @Override
  public void readRows(ReadRowsRequest req, StreamObserver<ReadRowsResponse> out) {
    final Range r = streams.get(req.getReadStream());
    if (r == null) {
      out.onError(
          Status.NOT_FOUND
              .withDescription("Not found: stream " + req.getReadStream())
              .asRuntimeException());
      return;
    }
    final long from = r.start() + req.getOffset();
    try (Connection c = BigqueryStandIn.connect();
        PreparedStatement ps =
            c.prepareStatement(
                "SELECT * FROM "
                    + quote(r.dataset(), r.table())
                    + " ORDER BY _ROWID_ OFFSET ? ROWS FETCH NEXT ? ROWS ONLY")) {
      final List<Col> cols = BigqueryStandIn.columns(c, r.dataset(), r.table());
      final Schema schema = schema(cols);
      ps.setLong(1, from);
      ps.setLong(2, Math.max(0, r.end() - from));
      final List<Object[]> batch = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          final Object[] row = new Object[cols.size()];
          for (int i = 0; i < row.length; i++) {
            row[i] = BigqueryStandIn.value(rs.getObject(i + 1));
          }
          batch.add(row);
          if (batch.size() == BATCH_ROWS) {
            out.onNext(batch(schema, cols, batch));
            batch.clear();
          }
        }
      }
      if (!batch.isEmpty()) {
        out.onNext(batch(schema, cols, batch));
      }
      out.onCompleted();
    } catch (Exception e) {
      out.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
    }
  }

  @Override
  public void splitReadStream(
      SplitReadStreamRequest req, StreamObserver<SplitReadStreamResponse> out) {
    final Range r = streams.get(req.getName());
    if (r == null) {
      out.onError(
          Status.NOT_FOUND
              .withDescription("Not found: stream " + req.getName())
              .asRuntimeException());
      return;
    }
    final long at = r.start() + (long) ((r.end() - r.start()) * req.getFraction());
    final String session = req.getName().substring(0, req.getName().indexOf("/streams/"));
    out.onNext(
        SplitReadStreamResponse.newBuilder()
            .setPrimaryStream(stream(session, new Range(r.dataset(), r.table(), r.start(), at)))
            .setRemainderStream(stream(session, new Range(r.dataset(), r.table(), at, r.end())))
            .build());
    out.onCompleted();
  }

  private ReadStream stream(String session, Range range) {
    final String name = session + "/streams/r" + ids.incrementAndGet();
    streams.put(name, range);
    return ReadStream.newBuilder().setName(name).build();
  }

  private static Schema schema(List<Col> cols) {
    final List<Field> fields = new ArrayList<>();
    for (final Col col : cols) {
      final ArrowType type =
          switch (col.type()) {
            case "INT64" -> new ArrowType.Int(64, true);
            case "FLOAT64" -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case "BOOL" -> ArrowType.Bool.INSTANCE;
            case "DATE" -> new ArrowType.Date(DateUnit.DAY);
            case "DATETIME" -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, null);
            case "TIMESTAMP" -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC");
            case "TIME" -> new ArrowType.Time(TimeUnit.MICROSECOND, 64);
            case "NUMERIC" -> new ArrowType.Decimal(38, 9, 128);
            case "BYTES" -> ArrowType.Binary.INSTANCE;
            default -> ArrowType.Utf8.INSTANCE;
          };
      fields.add(
          col.mode().equals("REPEATED")
              ? new Field(
                  col.name(),
                  FieldType.notNullable(ArrowType.List.INSTANCE),
                  List.of(new Field("item", FieldType.notNullable(type), null)))
              : new Field(
                  col.name(), new FieldType(col.mode().equals("NULLABLE"), type, null), null));
    }
    return new Schema(fields);
  }

  private static ReadRowsResponse batch(Schema schema, List<Col> cols, List<Object[]> rows)
      throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (VectorSchemaRoot root = VectorSchemaRoot.create(schema, ALLOCATOR)) {
      root.allocateNew();
      for (int i = 0; i < cols.size(); i++) {
        final FieldVector v = root.getVector(i);
        for (int row = 0; row < rows.size(); row++) {
          set(v, row, rows.get(row)[i], cols.get(i).type());
        }
      }
      root.setRowCount(rows.size());
      try (org.apache.arrow.vector.ipc.message.ArrowRecordBatch b =
          new VectorUnloader(root).getRecordBatch()) {
        MessageSerializer.serialize(new WriteChannel(Channels.newChannel(bytes)), b);
      }
    }
    return ReadRowsResponse.newBuilder()
        .setRowCount(rows.size())
        .setArrowRecordBatch(
            ArrowRecordBatch.newBuilder()
                .setSerializedRecordBatch(ByteString.copyFrom(bytes.toByteArray())))
        .build();
  }

  /** Writes one value; a null leaves the slot null. */
  private static void set(FieldVector v, int i, Object o, String type) {
    // A null array is written as a null list in this stub, while BigQuery returns an empty array
    // in place of a NULL array.
    if (o == null) {
      return;
    }
    if (v instanceof ListVector) {
      final ListVector list = (ListVector) v;
      final Object[] items = (Object[]) o;
      final int offset = list.startNewValue(i);
      for (int j = 0; j < items.length; j++) {
        set(list.getDataVector(), offset + j, items[j], type);
      }
      list.endValue(i, items.length);
      return;
    }
    switch (type) {
      case "INT64" -> ((BigIntVector) v).setSafe(i, ((Number) o).longValue());
      case "FLOAT64" -> ((Float8Vector) v).setSafe(i, ((Number) o).doubleValue());
      case "BOOL" -> ((BitVector) v).setSafe(i, (Boolean) o ? 1 : 0);
      case "DATE" -> ((DateDayVector) v).setSafe(i, (int) ((LocalDate) o).toEpochDay());
      case "DATETIME" ->
          ((TimeStampMicroVector) v)
              .setSafe(i, BigqueryStandIn.micros(((LocalDateTime) o).toInstant(ZoneOffset.UTC)));
      case "TIMESTAMP" ->
          ((TimeStampMicroTZVector) v).setSafe(i, BigqueryStandIn.micros((Instant) o));
      case "TIME" -> ((TimeMicroVector) v).setSafe(i, ((LocalTime) o).toNanoOfDay() / 1000);
      case "NUMERIC" ->
          ((DecimalVector) v)
              .setSafe(i, new BigDecimal(o.toString()).setScale(9, RoundingMode.HALF_UP));
      case "BYTES" -> ((VarBinaryVector) v).setSafe(i, (byte[]) o);
      default -> ((VarCharVector) v).setSafe(i, o.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
