/*
 * Reads one Arrow VarCharVector column as text. Construction checks for a single vector of that
 * type. read turns each non-null slot's bytes into a String before applying the function, and
 * returns the default for null slots.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;

public class CustomReaderFromString<T> extends ArrowVectorReader implements IResponseReader {

	private final VarCharVector vector;
	private final T defaultValue;
	private final Function<String, T> readerFunction;

	public CustomReaderFromString(
			List<FieldVector> vectors,
			T defaultValue,
			Function<String, T> readerFunction
	) {
		if (vectors.size() != 1) {
			throw new IxdaRoRuntimeException(
					"This reader should handle only a single field; found " + vectors.size()
			);
		}
		if (!(vectors.get(0) instanceof VarCharVector)) {
			throw new IxdaRoRuntimeException(
					"This reader accepts only an VarCharVector; found " + vectors.get(0).getClass()
			);
		}

		this.vector = (VarCharVector) vectors.get(0);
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
		// The raw bytes are decoded as UTF-8 and a new String is built on every call; for example,
		// the stored bytes of "abc" reach the function as "abc".
		return this.readerFunction.apply(new String(this.vector.get(position), StandardCharsets.UTF_8));
	}

}
