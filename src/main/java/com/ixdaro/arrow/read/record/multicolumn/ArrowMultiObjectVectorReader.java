/*
 * Assembles one row of a multi-column field into an object vector. It takes each column reader's
 * read value at the same position, so slot i holds reader i's value.
 */
package com.ixdaro.arrow.read.record.multicolumn;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayObjectVector;

import java.util.List;

/**
 * {@link AArrowMultiColumnVectorReader} implementation for an object vector containing several
 * {@link ArrowVectorReader}.
 *
 */
public class ArrowMultiObjectVectorReader extends AArrowMultiColumnVectorReader {

	public ArrowMultiObjectVectorReader(List<ArrowVectorReader> readers) {
		super(readers);
	}

	@Override
	public IVector read(int pos) {
		Object[] values = new Object[readers.size()];

		for(int i = 0; i < readers.size(); i++) {
			ArrowVectorReader reader = readers.get(i);
			// Whatever read returns is stored as is, including any default a wrapping reader
			// substitutes, because the base class reports no row as null.
			values[i] = reader.read(pos);
		}

		return new ArrayObjectVector(values);
	}

}
