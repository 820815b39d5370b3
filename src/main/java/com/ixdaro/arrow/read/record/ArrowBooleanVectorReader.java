package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.BitVector;

/**
 * A wrapper around an arrow {@link BitVector} which implements {@link IArrayReader}.
 *
 */
public class ArrowBooleanVectorReader extends ArrowVectorReader {

	protected final BitVector vector;

	/**
	 * Wrapper implementation around an arrow {@link BitVector} represents a Boolean vector of a record block.
	 *
	 * @param vector The underlying Boolean vector.
	 */
	public ArrowBooleanVectorReader(final BitVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected BitVector getUnderlyingVector() {
		return vector;
	}

	/**
	 * BitVector.get returns the bit as an int, 1 or 0. read() is not overridden, so it still goes
	 * through getObject.
	 */
	@Override
	public boolean readBoolean(final int position) {
		return this.vector.get(position) != 0;
	}

}
