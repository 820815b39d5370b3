/*
 * Decodes BigQuery Storage Arrow batches and collects their rows in one Arrow VectorSchemaRoot.
 * The schema is deserialized once, in the constructor. Each processRows call builds fresh empty
 * vectors from it and loads a batch into them; the first batch is kept as the merged root, and
 * later batches have their rows appended to it. getVector returns the merged root, or null before
 * any batch has been processed.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.util.Preconditions;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel;
import org.apache.arrow.vector.util.VectorSchemaRootAppender;

public class SimpleArrowRowReader implements ArrowRowReader {

    /**
     * A single allocator is shared by every instance, with no practical memory limit, and all
     * vectors and deserialized batches here are allocated from it.
     */
    public static final BufferAllocator allocator =  new RootAllocator(Long.MAX_VALUE);

    private VectorSchemaRoot mergedRoots;
    private final Schema schema;

    public SimpleArrowRowReader(ArrowSchema arrowSchema) {
        try {
            // The serialized schema bytes are read through an in-memory channel, and an
            // IOException is rethrown as an unchecked runtime exception.
            this.schema = MessageSerializer.deserializeSchema(
                    new ReadChannel(
                            new ByteArrayReadableSeekableByteChannel(arrowSchema.getSerializedSchema().toByteArray())
                    )
            );
            Preconditions.checkNotNull(schema);
        } catch (IOException ex) {
            throw new IxdaRoRuntimeException("Failed to initialise Arrow Reader", ex);
        }
    }

    private VectorSchemaRoot getVectorSchemaRoot() {
        List<FieldVector> vectors = new ArrayList<>();
        for (Field field : schema.getFields()) {
            // A new vector is made for each schema field on every call, so each batch loads into
            // its own buffers before being merged.
            vectors.add(field.createVector(allocator));
        }
        return new VectorSchemaRoot(vectors);
    }


    @Override
    public void processRows(ArrowRecordBatch batch) throws IOException {
        final VectorSchemaRoot root = getVectorSchemaRoot();
        final VectorLoader loader = new VectorLoader(root);
        final org.apache.arrow.vector.ipc.message.ArrowRecordBatch deserializedBatch =
                MessageSerializer.deserializeRecordBatch(
                        new ReadChannel(
                                new ByteArrayReadableSeekableByteChannel(
                                        batch.getSerializedRecordBatch().toByteArray()
                                )
                        ),
                        allocator
                );

        loader.load(deserializedBatch);
        // Once loaded, the vectors hold the batch's data, so the deserialized message is released
        // straight away.
        deserializedBatch.close();

        // Batches of 100 and then 50 rows give a merged root of 150 rows; appending works because
        // every root is built from the same schema.
        if (mergedRoots == null) {
            mergedRoots = root;
        } else {
            VectorSchemaRootAppender.append(
                    mergedRoots,
                    root
            );
            // The rows are copied into the merged root, so this batch's vectors are freed.
            root.close();
        }
    }

    public VectorSchemaRoot getVector() {
        return mergedRoots;
    }

    @Override
    public void close() {
    }

}
