package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.BigIntVector;

/**
 * A wrapper around an arrow {@link BigIntVector} with long values which implements {@link IArrayReader} as an int one.
 *
 */
public class ArrowIntFromLongVectorReader extends ArrowVectorReader {

	protected final BigIntVector vector;

	/**
	 * Wrapper implementation around an arrow {@link BigIntVector} which reads a long vector as an int one.
	 *
	 * @param vector The underlying long vector.
	 */
	public ArrowIntFromLongVectorReader(final BigIntVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected BigIntVector getUnderlyingVector() {
		return vector;
	}

	@Override
	public int readInt(final int position) {
		final long value = this.vector.get(position);
		// Math.toIntExact throws ArithmeticException outside the int range, so 2_147_483_648L
		// fails instead of wrapping to a negative int.
		return Math.toIntExact(value);
	}

}
