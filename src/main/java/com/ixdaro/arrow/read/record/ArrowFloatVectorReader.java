package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.Float4Vector;

/**
 * A wrapper around an arrow {@link Float4Vector} which implements {@link IArrayReader}.
 *
 */
public class ArrowFloatVectorReader extends ArrowVectorReader {

	protected final Float4Vector vector;

	/**
	 * Wrapper implementation around an arrow {@link Float4Vector} represents a float vector of a record block.
	 *
	 * @param vector The underlying float vector.
	 */
	public ArrowFloatVectorReader(final Float4Vector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected Float4Vector getUnderlyingVector() {
		return vector;
	}

	@Override
	public float readFloat(final int position) {
		return this.vector.get(position);
	}

	/**
	 * Widening float to double is exact, so this returns the same value as readFloat: 0.1f becomes
	 * 0.10000000149011612.
	 */
	@Override
	public double readDouble(final int position) {
		return readFloat(position);
	}

}
