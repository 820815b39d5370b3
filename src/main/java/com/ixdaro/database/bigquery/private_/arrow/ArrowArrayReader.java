/*
 * Wraps another array reader, passing null checks straight through and turning empty vectors into
 * null on read, so callers see one form for missing and empty arrays.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.qfs.chunk.IArrayReader;
import com.qfs.vector.IVector;

public class ArrowArrayReader implements IArrayReader {

	private final IArrayReader arrowReader;

	@Override
	public boolean isNull(int position) {
		return this.arrowReader.isNull(position);
	}

	@Override
	public IVector read(int position) {
		// Empty arrays are returned as null.
		IVector vector = (IVector) this.arrowReader.read(position);
		return vector.size() == 0 ? null : vector;
	}

	public ArrowArrayReader(IArrayReader arrowReader) {
		this.arrowReader = arrowReader;
	}

}
