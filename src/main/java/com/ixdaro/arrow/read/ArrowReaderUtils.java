/*
 * Picks an IArrayReader for one local field from one or more Arrow columns of a VectorSchemaRoot.
 * getReader hands off to resolveReader. With no column index it returns a reader that reports
 * every row as null, with several indices it combines per-column readers, and with one index it
 * resolves that column. A dictionary-encoded column has its integer indices read through a reader
 * built recursively over the dictionary vector. A plain column gets a type reader from
 * BaseVectorReaderProvider, and the remote and local nullability then decide which default-value
 * or not-empty wrapper goes around it.
 */
package com.ixdaro.arrow.read;

import com.ixdaro.arrow.read.record.ArrowDoubleVectorReader;
import com.ixdaro.arrow.read.record.ArrowLongVectorReader;
import com.ixdaro.arrow.read.record.ArrowToStringNotEmptyVectorReader;
import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultBooleanVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultDoubleVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultFloatVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultIntVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultLongVectorReader;
import com.ixdaro.arrow.read.record.WithDefaultObjectVectorReader;
import com.ixdaro.arrow.read.record.WithDictionaryVectorReader;
import com.ixdaro.arrow.read.record.multicolumn.ArrowMultiDoubleVectorReader;
import com.ixdaro.arrow.read.record.multicolumn.ArrowMultiLongVectorReader;
import com.ixdaro.arrow.read.record.multicolumn.ArrowMultiObjectVectorReader;
import com.ixdaro.type.IFieldType;
import com.qfs.chunk.IArrayReader;
import com.qfs.store.ExtendedContentType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Util class to chose the appropriate {@link IArrayReader} from a local {@link IFieldType} and an
 * Arrow {@link FieldVector}
 *
 */
public class ArrowReaderUtils {

	private ArrowReaderUtils() {
	}

	/**
	 * Pairs remote Arrow nullability with local field nullability. SYNC_* means both agree,
	 * DESYNC_NULL_REMOTE means only the remote side is nullable, and DESYNC_NULL_LOCAL means only
	 * the local side is.
	 */
	private enum NullitySyncState {
		SYNC_NOT_NULL, SYNC_NULL, DESYNC_NULL_REMOTE, DESYNC_NULL_LOCAL
	}

	private static NullitySyncState resolveNullitySyncState(FieldType remoteType, IFieldType type) {
		boolean nullRemote = remoteType.isNullable();
		boolean nullLocal = type.isNullable();
		// Example: remote nullable and local not nullable gives nullRemote true and nullLocal
		// false, so the mismatch branch below returns DESYNC_NULL_REMOTE.
		if (nullRemote == nullLocal) {
			return nullRemote
					? NullitySyncState.SYNC_NULL
					: NullitySyncState.SYNC_NOT_NULL;
		}
		return nullRemote
				? NullitySyncState.DESYNC_NULL_REMOTE
				: NullitySyncState.DESYNC_NULL_LOCAL;
	}

	/**
	 * Select the appropriate reader for {@code localType} reading the columns at {@code indices}
	 * of the block {@code arrowBlock}.
	 *
	 * @param arrowBlock the column block
	 * @param indices the indices of the columns to read
	 * @param localType the local field type
	 * @param dictionaryMap the dictionaries of dictionary-encoded vectors, by id
	 */
	public static IArrayReader getReader(VectorSchemaRoot arrowBlock, List<Integer> indices, IFieldType localType, Map<Long, Dictionary> dictionaryMap) {
		return resolveReader(arrowBlock.getFieldVectors(), indices, localType, dictionaryMap);
	}

	private static IArrayReader resolveReader(List<FieldVector> vectors, List<Integer> subIndices, IFieldType localType, Map<Long, Dictionary> dictionaryMap) {
		// An empty index list yields the shared NullValueReader, so the field reads as null on
		// every row.
		if (subIndices.isEmpty()) {
			return NullValueReader.INSTANCE;
		}
		// Two or more indices mean one local value is assembled from several columns.
		if (subIndices.size() > 1) {
			return resolveMultiColumnReader(vectors, subIndices, localType, dictionaryMap);
		}

		int index = subIndices.get(0);
		FieldVector vector = vectors.get(index);
		return resolveSingleColumnReader(vector, localType, dictionaryMap);
	}

	/**
	 * Package-private and recursive: the dictionary branch calls it again on the dictionary
	 * vector, passing a null map for that inner call.
	 */
	static ArrowVectorReader resolveSingleColumnReader(FieldVector vector, IFieldType localType, Map<Long, Dictionary> dictionaryMap) {
		FieldType remoteFieldDesc = vector.getField().getFieldType();
		// A non-null DictionaryEncoding marks the vector as holding dictionary indices rather than
		// values; its id is the key into dictionaryMap.
		DictionaryEncoding dictionary = vector.getField().getDictionary();
		if(dictionary == null) {
			// Only plain vectors get the nullability wrapping here. A dictionary-encoded vector
			// gets it through the recursive call, from the dictionary field's own nullability.
			ArrowVectorReader arrowVectorReader = BaseVectorReaderProvider.resolveBaseReader(remoteFieldDesc, localType, vector);
			return wrapReaderWithNullHandling(remoteFieldDesc, localType, arrowVectorReader);
		}

		// Dictionary-encoded vector: values are read through the dictionary vector.
		FieldVector dictionaryVector = dictionaryMap.get(dictionary.getId()).getVector();
		// The encoded vector holds integer indices of any width. Values are resolved from the
		// dictionary vector, and null handling follows the dictionary field's own nullability.
		return new WithDictionaryVectorReader(
				(BaseIntVector) vector,
				resolveSingleColumnReader(dictionaryVector, localType, null)
		);
	}


 	private static ArrowVectorReader wrapReaderWithNullHandling(FieldType remoteFieldDesc, IFieldType type, ArrowVectorReader reader) {
		switch (resolveNullitySyncState(remoteFieldDesc, type)) {
			// The remote column may hold nulls the local field does not accept, so the reader is
			// wrapped with the local type's default value.
			case DESYNC_NULL_REMOTE:
				return resolveWithDefaultReader(type, reader);
			case SYNC_NULL: {
				// Both sides accept null. Primitive types return the reader unchanged, while other
				// types get an object wrapper whose default is null.
				if(type.isPrimitive()) {
					return reader;
				}
				return new WithDefaultObjectVectorReader(reader, null);
			}
			case DESYNC_NULL_LOCAL:
			// The remote field is declared non-nullable, so only the empty-string rule is applied:
			// STRING or OBJECT fields that do not support empty strings are wrapped with the local
			// default.
			case SYNC_NOT_NULL: {
				if((type.getContentType() == ExtendedContentType.STRING
						|| type.getContentType() == ExtendedContentType.OBJECT)
						&& !type.supportsEmptyString()) {
					return new ArrowToStringNotEmptyVectorReader(reader, type.getDefaultValue());
				}
				return reader;
			}
			// All four states are handled above, so none of them reaches this branch.
			default: return reader;
		}
	}

	private static ArrowVectorReader resolveWithDefaultReader(IFieldType type, ArrowVectorReader baseReader) {
		// Each typed wrapper casts getDefaultValue to the matching boxed type. A default of
		// another class therefore throws ClassCastException when the reader is built.
		switch (type.getContentType()) {
			case INTEGER:
				return new WithDefaultIntVectorReader(baseReader, (Integer)type.getDefaultValue());
			case LONG:
				return new WithDefaultLongVectorReader(baseReader, (Long)type.getDefaultValue());
			case FLOAT:
				return new WithDefaultFloatVectorReader(baseReader, (Float)type.getDefaultValue());
			case DOUBLE:
				return new WithDefaultDoubleVectorReader(baseReader, (Double)type.getDefaultValue());
			case BOOLEAN:
				return new WithDefaultBooleanVectorReader(baseReader, (Boolean)type.getDefaultValue());
			case OBJECT:
			case STRING:
				// For string-like fields that reject empty strings, the not-empty reader sits
				// inside the default wrapper, and both receive the same local default.
				if (!type.supportsEmptyString()) {
					return new WithDefaultObjectVectorReader(
							new ArrowToStringNotEmptyVectorReader(baseReader, type.getDefaultValue()),
							type.getDefaultValue()
					);
				} else {
					return new WithDefaultObjectVectorReader(baseReader, type.getDefaultValue());
				}
			// Any other content type uses the object wrapper with the default passed as-is.
			default:
				return new WithDefaultObjectVectorReader(baseReader, type.getDefaultValue());
		}
	}

	private static IArrayReader resolveMultiColumnReader(List<FieldVector> vectors, List<Integer> subIndices, IFieldType localType, Map<Long, Dictionary> dictionaryMap) {
		// Each column is resolved against the inner type of the array-typed local field, with the
		// same dictionary map as the outer call.
		IFieldType innerLocalType = com.ixdaro.type.FieldType.resolveArrayInnerType(localType);
		List<ArrowVectorReader> readers = subIndices.stream()
				.map(vectors::get)
				.map(v -> resolveSingleColumnReader(v, innerLocalType, dictionaryMap))
				.collect(Collectors.toList());
		// Only the first column's reader decides which combined reader is built. For example, a
		// BigIntVector first column with inner LONG gives ArrowLongVectorReader, or
		// WithDefaultLongVectorReader when the remote is nullable and the local is not, and either
		// one leads to ArrowMultiLongVectorReader.
		ArrowVectorReader firstReader = readers.get(0);
		if(firstReader instanceof ArrowLongVectorReader || firstReader instanceof WithDefaultLongVectorReader) {
			return new ArrowMultiLongVectorReader(readers);
		}
		if(firstReader instanceof ArrowDoubleVectorReader || firstReader instanceof WithDefaultDoubleVectorReader) {
			return new ArrowMultiDoubleVectorReader(readers);
		}
		// Any other first reader, including wrapped object or dictionary readers, leads to the
		// object combination.
		return new ArrowMultiObjectVectorReader(readers);
	}

	/**
	 * Array reader that always reads null. Used when no column index is given.
	 */
	private static class NullValueReader implements IArrayReader {
		/**
		 * Stateless, so one shared instance serves every empty-index request.
		 */
		private static final NullValueReader INSTANCE = new NullValueReader();

		@Override
		public boolean isNull(int position) {
			return true;
		}

		@Override
		public Object read(int position) {
			return null;
		}
	}


}
