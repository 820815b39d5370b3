package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.arrow.read.ArrowReaderUtils;
import com.ixdaro.database.bigquery.private_.arrow.ArrowArrayReader;
import com.ixdaro.database.bigquery.private_.arrow.ArrowCustomReaderConfigurer;
import com.ixdaro.database.commons.internal.query.AggregateQueryResult;
import com.ixdaro.database.commons.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.part.IPartitionMapper;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;
import com.qfs.agg.IAggregationBinding;
import com.qfs.chunk.IArrayReader;
import com.qfs.dic.IFixedLengthIntegerArrayDictionary;
import com.qfs.dic.IWritableDictionary;
import com.qfs.index.impl.Bits;
import com.qfs.pivot.agg.IAggregateStore;
import com.qfs.pivot.agg.IAggregateStoreBinding;
import com.qfs.pivot.agg.impl.AggregateStoreBindingCompiler;
import com.qfs.util.IInterruptionChecker;
import com.qfs.util.impl.PeriodicInterruptionChecker;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;

/**
 * Streams native Arrow batches into {@link AggregateQueryResult} instances grouped by partition.
 */
public class ArrowToAggregateQueryResultConverter {

	private final SqlResultModel resultModel;
	private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;
	private final IPartitionMapper resultPartitionMapper;
	private final int resultChunkSize;
	private final ConversionBuffer conversionBuffer;

	/**
	 * Constructor for {@link ArrowToAggregateQueryResultConverter}.
	 *
	 * @param resultModel the result model that describes the input Arrow data
	 * @param chunkSize the expected size of the results chunks
	 * @param trackerSupplier a {@link Supplier} of {@link IRetrievalResultTracker} for the created {@link
	 *     AggregateQueryResult}
	 * @param resultPartitionMapper a {@link IPartitionMapper} to identify the partition of a query result point
	 */
	public ArrowToAggregateQueryResultConverter(
			final SqlResultModel resultModel,
			final int chunkSize,
			Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			final IPartitionMapper resultPartitionMapper
	) {
		this.resultModel = resultModel;
		this.trackerSupplier = trackerSupplier;
		this.resultPartitionMapper = resultPartitionMapper;
		this.resultChunkSize = chunkSize;
		// The buffer holds one array of dictionary positions per selection field. The arrays are
		// reused across batches and are only ever grown.
		this.conversionBuffer = new ConversionBuffer(this.resultModel.getSelectionFields().size());
	}

	/**
	 * Get results accumulated so far, indexed by the partition.
	 * <p>
	 * The caller can safely retain the values of the map. The map is cleared.
	 *
	 * @return the aggregate query results
	 */
	public Map<Integer, AggregateQueryResult> getAggregateQueryResultByPartition() {
		// Copy before resetting. reset() clears the live map, so returning that map directly would
		// give the caller an empty map. Map.copyOf also makes the returned map unmodifiable.
		final Map<Integer, AggregateQueryResult> result = Map.copyOf(conversionBuffer.getAggregateQueryResultByPartition());
		conversionBuffer.reset();
		return result;
	}

	/**
	 * Append the arrow vector of a row block to the conversion buffer
	 *
	 * @param vectors the arrow batch to append to the buffer
	 */
	public void appendArrowBatch(final VectorSchemaRoot vectors) {
		// Each batch's results must be drained with getAggregateQueryResultByPartition before the
		// next batch is appended. Otherwise this throws.
		if (!conversionBuffer.aggregateQueryResultByPartition.isEmpty()) {
			throw new IxdaRoRuntimeException("Arrow batches can be processed only one by one");
		}
		// Must run before process(), which reads the coordinate arrays from the buffer. A
		// reallocation made afterwards would not be seen by the batch. Only the first
		// getRowCount() entries of each array belong to this batch.
		conversionBuffer.ensureCapacity(vectors.getRowCount());
		BatchConverter.process(this, vectors);
	}

	@FunctionalInterface
	private interface AggregateResultAccessor {
		/**
		 * The capacity only matters when the result for the partition is first created.
		 */
		AggregateQueryResult getResult(int partitionId, int capacity);
	}

	/**
	 * Short-lived helper that converts a single batch and is then discarded.
	 */
	private static class BatchConverter {
		private final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(1024 * 4 - 1);
		private final VectorSchemaRoot vectors;
		private final SqlResultModel resultModel;
		private final Map<SanitizedColumnIdentifier, Integer> vectorPositions;
		/**
		 * For each selection field in {@link #resultModel}, contains the dictionary positions of its values for each row.
		 */
		private final int[][] dictionarizedCoordinates;
		private final IPartitionMapper resultPartitionMapper;
		private final AggregateResultAccessor aggregateStoreAccessor;

		/**
		 * The order is required: contribute() reads the coordinates that dictionarizeFields() has
		 * just written.
		 */
		public static void process(final ArrowToAggregateQueryResultConverter rootConverter, final VectorSchemaRoot vectors) {
			final BatchConverter converter =
				new BatchConverter(
					vectors,
					rootConverter.resultModel,
					getVectorPositions(vectors),
					rootConverter.conversionBuffer.getDictionarizedCoordinates(),
					rootConverter.resultPartitionMapper,
					rootConverter::getAggregateQueryResult
				);
			converter.dictionarizeFields();
			converter.contribute();
		}

		private int getPointSize() {
			return resultModel.getSelectionFields().size();
		}

		private static Map<SanitizedColumnIdentifier, Integer> getVectorPositions(VectorSchemaRoot vectors) {
			return StreamUtil
				.ofIndexes(vectors.getFieldVectors())
				.mapToObj(i -> Map.entry(
					new SanitizedColumnIdentifier(vectors.getVector(i).getField().getName()),
					i
				))
				.collect(StreamUtil.entriesToUnmodifiableMap());
		}

		/**
		 * Transform the vectors for this block of rows into their dictionarized variant, by reading them from the vectors
		 * and furthermore, setting their own dictionary as a side-effect for each selection field.
		 */
		private void dictionarizeFields() {
			final int end = getPointSize();
			for (int i = 0; i < end; i++) {
				final SqlResolvedSelectionField selectedField = resultModel.getSelectionFields().get(i);
				// Only the first SQL column of a selection field decides the type the values are
				// read as.
				final IFieldType localType = selectedField.getSqlColumns().get(0).getType();
				final int vectorIndex = getVectorIndex(selectedField);
				final FieldVector vector = vectors.getVector(vectorIndex);
				final IResponseReaderCreator<List<FieldVector>> customReaderCreator =
						ArrowCustomReaderConfigurer.getCustomReaderCreator(selectedField);
				final IArrayReader reader;
				// Without a custom reader for the field, the generic Arrow reader for the vector
				// is used.
				if (customReaderCreator == null) {
					reader = getReader(List.of(vectorIndex), localType, Map.of());
				} else {
					reader = customReaderCreator.apply(List.of(vector));
				}
				final IWritableDictionary<Object> dictionary = selectedField.getDictionary();

				final int[] fieldDictionarizedValues = dictionarizedCoordinates[i];
				// dictionary.map adds values it has not seen before. Positions stay stable across
				// batches because the dictionary belongs to the selection field, not to the batch.
				for (int row = 0; row < vector.getValueCount(); row++) {
					final Object value = reader.read(row);
					fieldDictionarizedValues[row] = dictionary.map(value);
				}
			}
		}

		/**
		 * Returns the index of the Arrow vector containing the coordinates for {@code selectedField}'s coordinates.
		 *
		 * @param selectedField the field to retrieve coordinates for
		 * @return the position of the coordinates vector
		 * @throws NullPointerException if this store doesn't contain the provided field
		 */
		private int getVectorIndex(SqlResolvedSelectionField selectedField) {
			// Only the first result column of the field is looked up. A missing column fails with
			// the field alias in the message.
			SqlResultColumn sqlColumn = resultModel.getSqlResultColumn(selectedField).get(0);
			return Objects.requireNonNull(
				vectorPositions.get(sqlColumn.getReference()),
				() -> String.format("No column in the result for %s with alias `%s`", selectedField.getFieldAlias(), sqlColumn)
			);
		}

		/**
		 * Contribute all the rows to the adequate {@link IAggregateStore}.
		 */
		private void contribute() {
			final Map<Integer, IAggregateStoreBinding> bindingsByPartition = new HashMap<>();
			// This array is reused for rows that hit an existing point. The points dictionary
			// keeps it as the key of a new point, so it must then be replaced.
			int[] coordinates = new int[getPointSize()];
			IArrayReader coordinatesReader = new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
			final int numRows = vectors.getRowCount();
			for (int sourceRowPos = 0; sourceRowPos < numRows; sourceRowPos += 1) {
				interruptionChecker.checkInterruption();

				for (int i = 0; i < coordinates.length; i += 1) {
					coordinates[i] = dictionarizedCoordinates[i][sourceRowPos];
				}
				// The partition is derived from the dictionary positions, not from the raw values.
				final int partitionId = resultPartitionMapper.getPartitionId(coordinatesReader);
				// numRows is an upper bound on the points this batch can add to one partition. It
				// only pre-sizes a newly created result.
				final PointAggregateStore pointAggregateStore = aggregateStoreAccessor.getResult(partitionId, numRows).getPointAggregateStore();
				final IFixedLengthIntegerArrayDictionary pointList = pointAggregateStore.getPoints();
				// The returned long packs the target row position together with flags. The flags
				// are tested below and in contributeToAggregate.
				final long targetRowPosWithFlags = pointList.mapWithFlags(coordinates);
				if (!Bits.isSet(targetRowPosWithFlags, PointAggregateStore.EXISTING_POINT)) {
					// new point -> reset coordinates to store them for good
					coordinates = new int[getPointSize()];
					coordinatesReader = new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
				}
				// One binding per partition and batch. It is built lazily against that partition's
				// aggregate store, and it reads this batch's vectors.
				final IAggregateStoreBinding bindings = bindingsByPartition
					.computeIfAbsent(partitionId, id -> bindArrowVectors(pointAggregateStore.getAggregates()));
				contributeToAggregate(sourceRowPos, targetRowPosWithFlags, bindings);
			}
		}

		private void contributeToAggregate(int row, long targetRowPosWithFlags, IAggregateStoreBinding bindings) {
			// Strip the flags to get the row position in the aggregate store.
			final int targetPosition = Bits.unpack2(targetRowPosWithFlags);

			// With this flag set, the source row is copied into the target position. Otherwise it
			// is aggregated with the value already there.
			if (Bits.isSet(targetRowPosWithFlags, PointAggregateStore.NEW_POINT)) {
				bindings.copy(row, targetPosition);
			} else {
				bindings.aggregate(row, targetPosition);
			}
		}

		/**
		 * Store column i is bound to aggregated element i. The aggregated elements must therefore
		 * be in the same order as the store columns.
		 */
		private IAggregateStoreBinding bindArrowVectors(IAggregateStore aggregateStore) {
			final int columnCount = aggregateStore.getColumnCount();
			final IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
			for (int i = 0; i < columnCount; i += 1) {
				columnBindings[i] = aggregateStore.bindAggregates(getColumnReader(i), i);
			}
			return AggregateStoreBindingCompiler.getBinding(aggregateStore, columnBindings);
		}

		private IArrayReader getColumnReader(int aggregationIndex) {
			final SqlResolvedAggregatedElement resolvedAggregation = resultModel.getAggregatedElements().get(aggregationIndex);
			final List<IArrayReader> arrowColumns =
				resultModel.getSqlResultColumn(resolvedAggregation).stream().map(sqlColumn -> {
					Integer column = Objects.requireNonNull(
						vectorPositions.get(sqlColumn.getReference()),
						() -> String.format(
							"No column in the result for the underlying ref %s of %s",
							sqlColumn,
							resolvedAggregation.getAggregatedElement().getName()
						)
					);
					return getReader(List.of(column), sqlColumn.getType(), Map.of());
				}).collect(Collectors.toUnmodifiableList());
			// An SQL aggregation may combine several result columns into the single reader that
			// the store consumes.
			return resolvedAggregation.getSqlAggregation().transformResultingColumn(arrowColumns);
		}

		private IArrayReader getReader(
				List<Integer> indices,
				IFieldType localType,
				Map<Long, Dictionary> dictionaryMap
		) {
			final IArrayReader reader = ArrowReaderUtils.getReader(
				vectors,
				indices,
				localType,
				dictionaryMap
			);
			// Array-typed fields are wrapped so that each row is read as one array value.
			if (localType.isArray()) {
				return new ArrowArrayReader(reader);
			} else {
				return reader;
			}
		}

		/**
		 * @param vectors 	the arrow vectors containing query results
		 * @param resultModel 	the result model
		 * @param vectorPositions 	map containing a link between datastore columns and vectors field
		 * @param dictionarizedCoordinates the dictionarized coordinates for this batch
		 * @param resultPartitionMapper a {@link IPartitionMapper} to identify the partition of a query result point
		 * @param aggregateStoreAccessor a function that can return a result given its partition and size
		 */
		public BatchConverter(
				VectorSchemaRoot vectors,
				SqlResultModel resultModel,
				Map<SanitizedColumnIdentifier, Integer> vectorPositions,
				int[][] dictionarizedCoordinates,
				IPartitionMapper resultPartitionMapper,
				AggregateResultAccessor aggregateStoreAccessor
		) {
			this.vectors = vectors;
			this.resultModel = resultModel;
			this.vectorPositions = vectorPositions;
			this.dictionarizedCoordinates = dictionarizedCoordinates;
			this.resultPartitionMapper = resultPartitionMapper;
			this.aggregateStoreAccessor = aggregateStoreAccessor;
		}
	}

	/**
	 * The point store is pre-sized to the requested capacity, so a batch does not grow it row by
	 * row.
	 */
	private AggregateQueryResult createNewAggregateQueryResult(final int capacity) {
		final AggregateQueryResult created = ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
			resultModel,
			resultChunkSize,
			trackerSupplier
		);
		created.getPointAggregateStore().ensureCapacity(capacity);
		return created;
	}

	private AggregateQueryResult getAggregateQueryResult(int partitionId, int capacity) {
		// Results are created lazily, so a partition with no rows in the batch gets no entry.
		return conversionBuffer.getAggregateQueryResultByPartition()
			.computeIfAbsent(partitionId, id -> createNewAggregateQueryResult(capacity));
	}

	private static class ConversionBuffer {
		/**
		 * The number of selection fields
		 */
		private final int numSelectionFields;

		/**
		 * Aggregate query results built so far, by partition.
		 */
		private final Map<Integer, AggregateQueryResult> aggregateQueryResultByPartition;

		/**
		 * Dictionarized coordinates of the rows being processed
		 */
		private int[][] dictionarizedCoordinates;

		private ConversionBuffer(int numSelectionFields) {
			this.numSelectionFields = numSelectionFields;
			this.aggregateQueryResultByPartition = new HashMap<>();
		}

		/**
		 * Only the results are cleared. The coordinate arrays are kept for the next batch.
		 */
		private void reset() {
			this.aggregateQueryResultByPartition.clear();
		}

		private void ensureCapacity(final int numRows) {
			// A larger batch replaces the arrays without copying them, because every batch
			// rewrites all the entries it uses.
			if (this.dictionarizedCoordinates == null || this.dictionarizedCoordinates[0].length < numRows) {
				this.dictionarizedCoordinates = new int[numSelectionFields][numRows];
			}
		}

		public int getNumSelectionFields() {
			return numSelectionFields;
		}

		public Map<Integer, AggregateQueryResult> getAggregateQueryResultByPartition() {
			return aggregateQueryResultByPartition;
		}

		public int[][] getDictionarizedCoordinates() {
			return dictionarizedCoordinates;
		}
	}

}
