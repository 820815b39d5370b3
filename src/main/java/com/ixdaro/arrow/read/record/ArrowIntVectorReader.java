package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.IntVector;

/**
 * A wrapper around an arrow {@link IntVector} implementing {@link IArrayReader}.
 *
 */
public class ArrowIntVectorReader extends ArrowVectorReader {

	protected final IntVector vector;

	/**
	 * Wrapper implementation around an arrow {@link IntVector} representing a vector of a record block.
	 *
	 * @param vector The underlying int vector.
	 */
	public ArrowIntVectorReader(final IntVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected IntVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public int readInt(final int position) {
		return this.vector.get(position);
	}

	@Override
	public long readLong(final int position) {
		return this.readInt(position);
	}

	/**
	 * An int converts to float exactly only up to 2^24, so 16_777_217 reads as 16_777_216f.
	 * readLong and readDouble are always exact.
	 */
	@Override
	public float readFloat(final int position) {
		return this.readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.readInt(position);
	}

}
