package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.BigIntVector;

/**
 * A wrapper around an arrow {@link BigIntVector} implementing {@link IArrayReader}.
 *
 */
public class ArrowLongVectorReader extends ArrowVectorReader {

	protected final BigIntVector vector;

	/**
	 * Wrapper implementation around an arrow {@link BigIntVector} representing a vector of a record block.
	 *
	 * @param vector The underlying long vector.
	 */
	public ArrowLongVectorReader(final BigIntVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected BigIntVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public long readLong(final int position) {
		return this.vector.get(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.readLong(position);
	}

	/**
	 * A long keeps 24 bits of precision as a float and 53 as a double, so 2^53 + 1 reads back as
	 * 2^53 through readDouble.
	 */
	@Override
	public float readFloat(final int position) {
		return this.readLong(position);
	}

}
