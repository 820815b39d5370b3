/*
 * Wraps a single Arrow Float8Vector column so that each row is read as a custom value. A null slot
 * yields the fixed default, and any other slot's 64-bit double is passed through the given
 * function. The default and the function are fixed at construction, and the checks there guarantee
 * the cast to Float8Vector holds.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.DoubleFunction;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;

public class CustomReaderFromDouble<T> extends ArrowVectorReader implements IResponseReader {

	private final Float8Vector vector;
	private final T defaultValue;
	private final DoubleFunction<T> readerFunction;

	public CustomReaderFromDouble(
			List<FieldVector> vectors,
			T defaultValue,
			DoubleFunction<T> readerFunction
	) {
		// Exactly one vector is accepted because read works on one column, so an empty list or a
		// list of two vectors both fail here.
		if (vectors.size() != 1) {
			throw new IxdaRoRuntimeException(
					"This reader should handle only a single field; found " + vectors.size()
			);
		}
		if (!(vectors.get(0) instanceof Float8Vector)) {
			throw new IxdaRoRuntimeException(
					"This reader accepts only an Float8Vector; found " + vectors.get(0).getClass()
			);
		}
		this.vector = (Float8Vector) vectors.get(0);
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
		return this.readerFunction.apply(this.vector.get(position));
	}

}
