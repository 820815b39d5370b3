package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.IntVector;

/**
 * A wrapper around an arrow {@link IntVector} with int values which implements {@link
 * com.qfs.chunk.IArrayReader} as a double one.
 */
public class ArrowDoubleFromIntVectorReader extends ArrowVectorReader {

	protected final IntVector vector;

	/**
	 * Wrapper implementation around an arrow {@link IntVector} which reads an int vector as a double
	 * one.
	 *
	 * @param vector The underlying int vector.
	 */
	public ArrowDoubleFromIntVectorReader(final IntVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected IntVector getUnderlyingVector() {
		return vector;
	}

	/** Boxes readDouble, so a double field reads as a Double and not as Arrow's Integer. */
	@Override
	public Object read(final int position) {
		return isNull(position) ? null : readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.vector.get(position);
	}

}
