/*
 * Reads one Arrow IntVector column through a caller-supplied conversion. For each position, a null
 * slot returns the stored default, and a set slot passes its 32-bit int to the function; for
 * example, a stored 7 with i -> i * 2 gives 14. The constructor rejects any list that does not
 * hold exactly one vector, or whose element is not an IntVector.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.IntFunction;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.IntVector;

public class CustomReaderFromInt<T> extends ArrowVectorReader implements IResponseReader {

	private final IntVector vector;
	private final T defaultValue;
	private final IntFunction<T> readerFunction;

	public CustomReaderFromInt(
			List<FieldVector> vectors,
			T defaultValue,
			IntFunction<T> readerFunction
	) {
		if (vectors.size() != 1) {
			throw new IxdaRoRuntimeException(
					"This reader should handle only a single field; found " + vectors.size()
			);
		}
		if (!(vectors.get(0) instanceof IntVector)) {
			throw new IxdaRoRuntimeException(
					"This reader accepts only an IntVector; found " + vectors.get(0).getClass()
			);
		}

		this.vector = (IntVector) vectors.get(0);
		this.defaultValue = defaultValue;
		this.readerFunction = readerFunction;
	}

	@Override
	protected FieldVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public T read(final int position) {
		// The default is returned as given, so it may itself be null when the caller passed null.
		if (this.vector.isNull(position)) {
			return defaultValue;
		}
		return this.readerFunction.apply(this.vector.get(position));
	}

}
