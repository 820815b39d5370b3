/*
 * Base reader over one Arrow vector, which each subclass supplies through getUnderlyingVector.
 * Null checks and object reads go straight to that vector, while every typed primitive read throws
 * unless a subclass overrides it, so a reader supports only the typed reads its subclass adds.
 */
package com.ixdaro.arrow.read.record;

import com.qfs.chunk.IArrayReader;

import org.apache.arrow.vector.FieldVector;

/**
 * Base class for all vectors read from arrow files.
 *
 */
public abstract class ArrowVectorReader implements IArrayReader {

	/** Default error message about unsupported read operation */
	public static final String UNSUPPORTED_OPERATION_MESSAGE = "Unsupported read operation, use a specific reader";

	/**
	 * @return The underlying Arrow vector.
	 */
	protected abstract FieldVector getUnderlyingVector();

	@Override
	public boolean isNull(final int position) {
		// Wrappers that return the inner reader's vector keep reporting null here even when their
		// own reads substitute a default.
		return this.getUnderlyingVector().isNull(position);
	}

	@Override
	public Object read(final int position) {
		return this.getUnderlyingVector().getObject(position);
	}

	/**
	 * Throws rather than converting, so a read of the wrong type fails at once.
	 */
	@Override
	public boolean readBoolean(final int position) {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public int readInt(final int position) {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public long readLong(final int position) {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public double readDouble(final int position) {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public float readFloat(final int position) {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);

	}

}
