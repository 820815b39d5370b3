/*
 * Rebuilds an Arrow record block so that selected columns use custom readers. For each selection
 * position, a registered creator receives the vectors listed for that position, while positions
 * without a creator keep the block's default reader. The new block shares the original schema root
 * and record format.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.arrow.read.record.ArrowRecordBlock;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.util.impl.StreamUtil;
import com.qfs.chunk.IArrayReader;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;

public class ArrowCustomReaderConfigurer {

	private ArrowCustomReaderConfigurer() {
		// Protect the default constructor of the class
	}

	public static ArrowRecordBlock withCustomReaders(
			ArrowRecordBlock arrowBlock,
			List<List<Integer>> indices,
			List<IResponseReaderCreator<List<FieldVector>>> customReaderCreators
	) {
		final List<IArrayReader> defaultVectorReaders = arrowBlock.getVectorReaders();
		// The positions i come from indices, and customReaderCreators and defaultVectorReaders are
		// read at the same i, so all three lists must line up. For example, indices [[0],[1,2]]
		// with a creator only at position 1 keeps default reader 0 and builds the custom reader
		// from vectors 1 and 2.
		final List<IArrayReader> vectorReaders = StreamUtil.ofIndexes(indices)
				.mapToObj(i -> {
					final IResponseReaderCreator<List<FieldVector>> customReaderCreator = customReaderCreators.get(i);
					if (customReaderCreator == null) {
						return defaultVectorReaders.get(i);
					} else {
						final List<FieldVector> vectors = arrowBlock.getVectorSchemaRoot().getFieldVectors();
						return customReaderCreator.apply(collectVectors(vectors, indices.get(i)));
					}
				})
				.collect(Collectors.toUnmodifiableList());
		return new ArrowRecordBlock(arrowBlock.getVectorSchemaRoot(), arrowBlock.getRecordFormat(), vectorReaders);
	}

	public static IResponseReaderCreator<List<FieldVector>> getCustomReaderCreator(
			SqlResolvedSelectionField field
	) {
		// This is an unchecked cast: the field's creator is assumed to take a list of Arrow
		// vectors, and a mismatch surfaces only when it is applied.
		return (IResponseReaderCreator<List<FieldVector>>) field.getCustomReaderCreator();
	}

	private static List<FieldVector> collectVectors(final List<FieldVector> vectors, List<Integer> indices) {
		// The order of the indices is kept, so a custom reader sees its vectors in the order they
		// were listed.
		return StreamUtil.ofIndexes(indices)
				.mapToObj(i -> vectors.get(indices.get(i)))
				.collect(Collectors.toUnmodifiableList());
	}

}
