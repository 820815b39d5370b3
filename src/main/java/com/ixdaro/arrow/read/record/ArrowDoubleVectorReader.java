package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.Float8Vector;

/**
 * A wrapper around an arrow {@link Float8Vector} which implements {@link IArrayReader}.
 *
 */
public class ArrowDoubleVectorReader extends ArrowVectorReader {

	protected final Float8Vector vector;

	/**
	 * Wrapper implementation around an arrow {@link Float8Vector} represents a double vector of a record block.
	 *
	 * @param vector The underlying double vector.
	 */
	public ArrowDoubleVectorReader(final Float8Vector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected Float8Vector getUnderlyingVector() {
		return vector;
	}

	/**
	 * Only readDouble is typed here. readFloat, readLong and the other typed reads fall back to
	 * the base class and throw.
	 */
	@Override
	public double readDouble(final int position) {
		return this.vector.get(position);
	}

}
