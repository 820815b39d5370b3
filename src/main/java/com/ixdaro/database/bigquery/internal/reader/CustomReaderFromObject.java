/*
 * Reads one column of any Arrow vector type. Unlike the typed readers there is no type check, and
 * read hands the vector's boxed getObject value to the function, or returns the default for null
 * slots.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;

public class CustomReaderFromObject<T> extends ArrowVectorReader implements IResponseReader {

	private final FieldVector vector;
	private final T defaultValue;
	private final Function<Object, T> readerFunction;

	public CustomReaderFromObject(
			List<FieldVector> vectors,
			T defaultValue,
			Function<Object, T> readerFunction
	) {
		if (vectors.size() != 1) {
			throw new IxdaRoRuntimeException(
					"This reader should handle only a single field; found " + vectors.size()
			);
		}
		// Any FieldVector is kept, so the function must accept whatever object type this vector's
		// getObject returns.
		this.vector = vectors.get(0);
		this.defaultValue = defaultValue;
		this.readerFunction = readerFunction;
	}

	@Override
	protected FieldVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public T read(final int position) {
		if (this.vector.isNull(position)) {
			return defaultValue;
		}
		return this.readerFunction.apply(this.vector.getObject(position));
	}

}
