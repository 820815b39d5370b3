package standin.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableResult;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamRequest;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamResponse;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the BigQuery stand-in through the Google client libraries, as the plug-in does. */
class BigqueryStandInTest {

  private static BigQuery bigquery;

  @BeforeAll
  static void start() throws Exception {
    BigqueryStandIn.start();
    try (InputStream in = Files.newInputStream(Path.of("stubs/bigquery/credentials.json"))) {
      bigquery =
          BigQueryOptions.newBuilder()
              .setCredentials(GoogleCredentials.fromStream(in))
              .build()
              .getService();
    }
  }

  @Test
  void listsAndDescribesTables() throws Exception {
    assertEquals(
        List.of("hr", "sales"),
        StreamSupport.stream(bigquery.listDatasets().iterateAll().spliterator(), false)
            .map(d -> d.getDatasetId().getDataset())
            .toList());
    assertEquals(
        List.of("orders", "products", "regions"),
        StreamSupport.stream(
                bigquery.listTables(DatasetId.of("sales")).iterateAll().spliterator(), false)
            .map(t -> t.getTableId().getTable())
            .toList());
    final Table products = bigquery.getTable(TableId.of("sales", "products"));
    assertEquals(5, products.getNumRows().intValue());
    final Field id = products.getDefinition().getSchema().getFields().get("id");
    assertEquals(LegacySQLTypeName.INTEGER, id.getType());
    assertEquals(Field.Mode.REQUIRED, id.getMode());
    assertEquals(
        Field.Mode.REPEATED,
        products.getDefinition().getSchema().getFields().get("tags").getMode());
    assertNull(bigquery.getTable(TableId.of("sales", "missing")));
    final HttpURLConnection anonymous =
        (HttpURLConnection)
            new URL("https://bigquery.googleapis.com/bigquery/v2/projects/standin-project/datasets")
                .openConnection();
    assertEquals(401, anonymous.getResponseCode());
  }

  @Test
  void runsQueryJobWithParameters() throws Exception {
    final QueryJobConfiguration config =
        QueryJobConfiguration.newBuilder(
                "SELECT `region_id`, COUNT(*) AS n FROM `standin-project`.`sales`.`orders`"
                    + " WHERE `region_id` IN UNNEST(@regions) AND `quantity` > @q"
                    + " GROUP BY `region_id` ORDER BY `region_id`")
            .setNamedParameters(
                Map.of(
                    "regions",
                        QueryParameterValue.array(new Long[] {1L, 2L}, StandardSQLTypeName.INT64),
                    "q", QueryParameterValue.int64(3)))
            .setUseLegacySql(false)
            .setJobTimeoutMs(60_000L)
            .build();
    final Job job =
        bigquery.create(
            JobInfo.newBuilder(config).setJobId(JobId.of(UUID.randomUUID().toString())).build());
    final TableId destination =
        ((QueryJobConfiguration) job.getConfiguration()).getDestinationTable();
    final TableResult result = job.waitFor().getQueryResults();
    assertEquals(2, result.getTotalRows());
    for (final FieldValueList row : result.iterateAll()) {
      final long region = row.get("region_id").getLongValue();
      final long expected =
          java.util.stream.LongStream.rangeClosed(1, 5000)
              .filter(x -> x % 4 == region && x % 7 + 1 > 3)
              .count();
      assertEquals(expected, row.get("n").getLongValue());
    }
    assertEquals(2, bigquery.getTable(destination).getNumRows().intValue());
    final Job failing =
        bigquery.create(JobInfo.of(QueryJobConfiguration.of("SELECT nope FROM `sales`.`orders`")));
    assertThrows(BigQueryException.class, failing::waitFor);
  }

  @Test
  void readsTwoStreamsAndASplit() throws Exception {
    try (BigQueryReadClient client =
        BigQueryReadClient.create(
            BigQueryReadSettings.newBuilder()
                .setCredentialsProvider(() -> bigquery.getOptions().getCredentials())
                .build())) {
      final ReadSession session =
          client.createReadSession(
              CreateReadSessionRequest.newBuilder()
                  .setParent("projects/standin-project")
                  .setReadSession(
                      ReadSession.newBuilder()
                          .setTable("projects/standin-project/datasets/sales/tables/orders")
                          .setDataFormat(DataFormat.ARROW))
                  .setMaxStreamCount(2)
                  .build());
      assertEquals(2, session.getStreamsCount());
      final Schema schema =
          MessageSerializer.deserializeSchema(
              new ReadChannel(
                  new ByteArrayReadableSeekableByteChannel(
                      session.getArrowSchema().getSerializedSchema().toByteArray())));
      final SplitReadStreamResponse split =
          client.splitReadStream(
              SplitReadStreamRequest.newBuilder()
                  .setName(session.getStreams(0).getName())
                  .setFraction(0.5)
                  .build());
      final long[] countAndSum = new long[2];
      for (final ReadStream stream :
          List.of(split.getPrimaryStream(), split.getRemainderStream(), session.getStreams(1))) {
        read(client, schema, stream, countAndSum);
      }
      assertEquals(5000, countAndSum[0]);
      assertEquals(5000L * 5001 / 2, countAndSum[1]);
    }
  }

  private static void read(
      BigQueryReadClient client, Schema schema, ReadStream stream, long[] countAndSum)
      throws Exception {
    try (RootAllocator allocator = new RootAllocator();
        VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator)) {
      for (final ReadRowsResponse response :
          client
              .readRowsCallable()
              .call(ReadRowsRequest.newBuilder().setReadStream(stream.getName()).build())) {
        try (ArrowRecordBatch batch =
            MessageSerializer.deserializeRecordBatch(
                new ReadChannel(
                    new ByteArrayReadableSeekableByteChannel(
                        response.getArrowRecordBatch().getSerializedRecordBatch().toByteArray())),
                allocator)) {
          new VectorLoader(root).load(batch);
        }
        final BigIntVector orderIds = (BigIntVector) root.getVector("order_id");
        for (int i = 0; i < root.getRowCount(); i++) {
          countAndSum[1] += orderIds.get(i);
        }
        countAndSum[0] += response.getRowCount();
      }
    }
  }
}
