/*
 * Contract for consuming serialized Arrow record batches, closable once reading ends.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;

import java.io.IOException;

public interface ArrowRowReader extends AutoCloseable {

    void processRows(ArrowRecordBatch rowBatch) throws IOException;
}
