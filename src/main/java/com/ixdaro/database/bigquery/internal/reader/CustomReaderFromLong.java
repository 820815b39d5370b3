/*
 * Reads one 64-bit BigIntVector column the same way as the other typed readers. Construction
 * checks for exactly one vector of that type. read maps null slots to the default and passes other
 * slots' long values to the function, so a stored 5000000000 reaches it without narrowing.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.LongFunction;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;

public class CustomReaderFromLong<T> extends ArrowVectorReader implements IResponseReader {

	private final BigIntVector vector;
	private final T defaultValue;
	private final LongFunction<T> readerFunction;

	public CustomReaderFromLong(List<FieldVector> vectors, T defaultValue, LongFunction<T> readerFunction) {
		if (vectors.size() != 1) {
			throw new IxdaRoRuntimeException(
					"This reader should handle only a single field; found " + vectors.size()
			);
		}
		// Only the first element's type is checked, because the size test before it guarantees it
		// is the only element.
		if (!(vectors.get(0) instanceof BigIntVector)) {
			throw new IxdaRoRuntimeException(
					"This reader accepts only an BigIntVector; found " + vectors.get(0).getClass()
			);
		}
		this.vector = (BigIntVector) vectors.get(0);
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
