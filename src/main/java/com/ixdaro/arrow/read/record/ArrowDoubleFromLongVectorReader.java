package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.BigIntVector;

/**
 * A wrapper around an arrow {@link BigIntVector} with long values which implements {@link
 * com.qfs.chunk.IArrayReader} as a double one.
 */
public class ArrowDoubleFromLongVectorReader extends ArrowVectorReader {

	protected final BigIntVector vector;

	/**
	 * Wrapper implementation around an arrow {@link BigIntVector} which reads a long vector as a
	 * double one.
	 *
	 * @param vector The underlying long vector.
	 */
	public ArrowDoubleFromLongVectorReader(final BigIntVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected BigIntVector getUnderlyingVector() {
		return vector;
	}

	/** Boxes readDouble, so a double field reads as a Double and not as Arrow's Long. */
	@Override
	public Object read(final int position) {
		return isNull(position) ? null : readDouble(position);
	}

	/** Longs beyond 2^53 are rounded to the nearest double. */
	@Override
	public double readDouble(final int position) {
		return this.vector.get(position);
	}

}
