package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * A wrapper around an arrow {@link FieldVector} implementing {@link IArrayReader}.
 *
 */
public class ArrowObjectVectorReader extends ArrowVectorReader {

	protected final FieldVector vector;

	/**
	 * Wrapper implementation around an arrow {@link FieldVector} representing an object column of a record block.
	 *
	 * @param vector The underlying vector
	 */
	public ArrowObjectVectorReader(final FieldVector vector) {
		super();
		this.vector = vector;
	}

	/**
	 * Only read and isNull work on this reader. Every typed read falls back to the base class and
	 * throws.
	 */
	@Override
	protected FieldVector getUnderlyingVector() {
		return this.vector;
	}

}
