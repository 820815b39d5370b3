package com.ixdaro.arrow.read.record;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.arrow.read.ArrowReaderUtils;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;
import com.qfs.chunk.IArrayReader;
import com.qfs.store.Types;
import com.qfs.store.record.IRecord;
import com.qfs.store.record.IRecordAcceptor;
import com.qfs.store.record.IRecordBlock;
import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.IRecordReader;
import com.qfs.store.record.impl.Records;
import com.qfs.vector.IVector;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;

/**
 * Arrow implementation of an {@link IRecordBlock}.
 *
 */
public class ArrowRecordBlock implements IRecordBlock<IRecordReader> {

	/** Column oriented vectors */
	protected final VectorSchemaRoot vectorSchemaRoot;
	/** Array readers corresponding to each field vector. */
	protected final List<IArrayReader> vectorReaders;
	/** Record format of this record block. */
	protected final IRecordFormat recordFormat;

	/**
	 * Create an IRecordBlock from an arrow VectorSchemaRoot, with one reader per field vector, resolved by
	 * {@link ArrowReaderUtils} from the given field types.
	 *
	 * @param vectorSchemaRoot arrow data, organised by field
	 * @param fieldTypes       the type of each field vector
	 * @param recordFormat     the format of the given arrow data
	 */
	public ArrowRecordBlock(final VectorSchemaRoot vectorSchemaRoot, final List<IFieldType> fieldTypes, final IRecordFormat recordFormat) {
		// Each Arrow vector becomes its own field: the index lists are [[0], [1], ...], one per
		// vector in schema order, with no dictionaries. fieldTypes needs at least as many entries
		// as there are vectors.
		this(
				vectorSchemaRoot,
				recordFormat,
				resolveReaders(
						vectorSchemaRoot,
						fieldTypes,
						StreamUtil.ofIndexes(vectorSchemaRoot.getFieldVectors()).mapToObj(List::of).collect(Collectors.toUnmodifiableList()),
						Collections.emptyMap()
				));
	}

	/**
	 * Readers are used as given. A reader's position in the list is the column index used by every
	 * read(row, column).
	 */
	public ArrowRecordBlock(
			final VectorSchemaRoot vectorSchemaRoot,
			final IRecordFormat recordFormat,
			final List<IArrayReader> vectorReaders) {
		this.vectorSchemaRoot = vectorSchemaRoot;
		this.recordFormat = recordFormat;
		this.vectorReaders = vectorReaders;
	}

	/**
	 * Create an instance of ArrowRecordBlock, with readers created from the types and the indices.
	 *
	 * @param vectorSchemaRoot arrow data, organised by field
	 * @param fieldTypes       the type of each logical field (may be made up of several physical vectors)
	 * @param recordFormat     the format of the given arrow data
	 * @param indices          the list of the index of the vectors, for each field
	 * @param dictionaryMap    the map of dictionary for all vectors that need it (can be empty if none)
	 */
	public static ArrowRecordBlock createArrowRecordBlock(final VectorSchemaRoot vectorSchemaRoot, final List<IFieldType> fieldTypes, final IRecordFormat recordFormat, final List<List<Integer>> indices, final Map<Long, Dictionary> dictionaryMap) {
		// Field i is read from the vectors listed in indices.get(i) with fieldTypes.get(i). The
		// number of readers follows indices, not the vector count.
		return new ArrowRecordBlock(
				vectorSchemaRoot,
				recordFormat,
				resolveReaders(
						vectorSchemaRoot,
						fieldTypes,
						indices,
						dictionaryMap));
	}

	/**
	 * Create a record block, inferring the field type of each reader from the record format and the Arrow field.
	 *
	 * @param vectorSchemaRoot - The VectorSchemaRoot from which to read vectors.
	 * @param recordFormat - The used IRecordFormat.
	 * @param dictionaryMap The Map of {@link Dictionary}, indexed by the columnId of the vector it indexes.
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	public static ArrowRecordBlock createInferringTypes(
			final VectorSchemaRoot vectorSchemaRoot,
			final IRecordFormat recordFormat,
			final Map<Long, Dictionary> dictionaryMap) {
		// Fields of the record format without a matching vector get a null reader
		final List<IArrayReader> readersWithInferredTypes = recordFormat.getFieldNames().stream()
				.map(vectorSchemaRoot::getVector)
				.map(fieldVector -> {
					if (fieldVector == null) {
						return null;
					}
					// This is the vector's position within the root, which getReader uses to fetch
					// it again.
					final int arrowIndex = vectorSchemaRoot.getFieldVectors().indexOf(fieldVector);
					final int recordIndex = recordFormat.getFieldIndex(fieldVector.getName());
					// A nullable Arrow field makes the store type nullable even when the record
					// format declares it non-nullable. The content class and default come from the
					// record format.
					final FieldType fieldType = FieldType.unsafeType(
							fieldVector.getField().getFieldType().isNullable()
									? Types.setNullable(recordFormat.getType(recordIndex))
									: recordFormat.getType(recordIndex),
							recordFormat.getContentClass(recordIndex),
							recordFormat.getDefault(recordIndex));
					// Readers come out in record format field order, so column indexes match the
					// format rather than the Arrow schema.
					return ArrowReaderUtils.getReader(vectorSchemaRoot, List.of(arrowIndex), fieldType, dictionaryMap);
				})
				.collect(Collectors.toList());

		return new ArrowRecordBlock(vectorSchemaRoot, recordFormat, readersWithInferredTypes);
	}

	private static List<IArrayReader> resolveReaders(
			final VectorSchemaRoot vectorSchemaRoot,
			final List<IFieldType> fieldTypes,
			final List<List<Integer>> indices,
			final Map<Long, Dictionary> dictionaryMap) {

		// The i-th reader pairs indices.get(i) with fieldTypes.get(i), which keeps the list in
		// field order.
		return StreamUtil.ofIndexes(indices)
				.mapToObj(i -> ArrowReaderUtils.getReader(vectorSchemaRoot, indices.get(i), fieldTypes.get(i), dictionaryMap))
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Get vectorSchemaRoot where data is stored.
	 *
	 * @return The wrapped {@link VectorSchemaRoot}.
	 */
	public VectorSchemaRoot getVectorSchemaRoot() {
		return this.vectorSchemaRoot;
	}

	public List<IArrayReader> getVectorReaders() {
		return this.vectorReaders;
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return vectorReaders.get(column).isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return vectorReaders.get(column).read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return vectorReaders.get(column).readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return vectorReaders.get(column).readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return vectorReaders.get(column).readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return vectorReaders.get(column).readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return vectorReaders.get(column).readFloat(row);
	}

	@Override
	public int size() {
		// The row count is read from the root on every call. The row iterator takes it only once,
		// when created.
		return this.vectorSchemaRoot.getRowCount();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public boolean isImmutable() {
		// Always reports immutable, so markImmutable has nothing to do.
		return true;
	}

	@Override
	public void markImmutable() {
		// Already immutable
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new ArrowRowIterator();
	}

	/**
	 * Returns a fresh view on each call. The view holds no data of its own.
	 */
	public IRecordReader getRecord(final int position) {
		return new ArrowRecord(position);
	}

	/**
	 * Walks rows 0 to size() - 1 as seen when the iterator was created. Each step yields a new
	 * ArrowRecord.
	 */
	private class ArrowRowIterator implements Iterator<IRecordReader> {
		private int index = 0;
		private final int maxIndex;

		public ArrowRowIterator() {
			this.maxIndex = ArrowRecordBlock.this.size();
		}

		@Override
		public boolean hasNext() {
			return index < maxIndex;
		}

		@Override
		public IRecordReader next() {
			return new ArrowRecord(this.index++);
		}
	}

	/**
	 * A view that holds only a row index. Every read goes to the block's readers, so values track
	 * the underlying vectors.
	 */
	private class ArrowRecord implements IRecordReader {

		final int index;

		public ArrowRecord(final int index) {
			this.index = index;
		}

		@Override
		public IRecord clone() {
			// Cloning this record
			return Records.copy(this);
		}

		@Override
		public boolean isNull(final int position) {
			return ArrowRecordBlock.this.isNull(this.index, position);
		}

		@Override
		public Object read(final int position) {
			return ArrowRecordBlock.this.read(this.index, position);
		}

		@Override
		public Object read(final String fieldName) {
			return read(ArrowRecordBlock.this.getRecordFormat().getFieldIndex(fieldName));
		}

		@Override
		public boolean readBoolean(final int position) {
			return ArrowRecordBlock.this.readBoolean(this.index, position);
		}

		@Override
		public int readInt(final int position) {
			return ArrowRecordBlock.this.readInt(this.index, position);
		}

		@Override
		public long readLong(final int position) {
			return ArrowRecordBlock.this.readLong(this.index, position);
		}

		@Override
		public double readDouble(final int position) {
			return ArrowRecordBlock.this.readDouble(this.index, position);
		}

		@Override
		public float readFloat(final int position) {
			return ArrowRecordBlock.this.readFloat(this.index, position);
		}

		@Override
		public IVector readVector(final int position) {
			// Goes straight to the column reader, bypassing the block's own read methods.
			return ArrowRecordBlock.this.vectorReaders.get(position).readVector(this.index);
		}

		@Override
		public IRecordFormat getFormat() {
			return ArrowRecordBlock.this.getRecordFormat();
		}

		@Override
		public void transfer(final IRecordAcceptor acceptor) {
			// Writes every column in reader order through the generic read, so values arrive
			// boxed.
			for (int i = 0; i < ArrowRecordBlock.this.vectorReaders.size(); i++) {
				acceptor.write(i, read(i));
			}
		}

		@Override
		public int readHashCode(int fieldIndex) {
			return Objects.hashCode(read(fieldIndex));
		}
	}

}
