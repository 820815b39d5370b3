package com.ixdaro.arrow.read.record;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import org.apache.arrow.vector.Float8Vector;

/**
 * A wrapper around an arrow {@link Float8Vector} with long values allowing a reading as a long (rounding the
 * double and checking that it fits into a long).
 *
 */
public class ArrowLongFromDoubleVectorReader extends ArrowVectorReader {

	protected final Float8Vector vector;

	/**
	 * Wrapper implementation around an arrow {@link Float8Vector} which reads a double vector as a long one.
	 *
	 * @param vector The underlying double vector.
	 */
	public ArrowLongFromDoubleVectorReader(final Float8Vector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected Float8Vector getUnderlyingVector() {
		return vector;
	}

	@Override
	public long readLong(final int position) {
		final double value = this.vector.get(position);
		// Infinities fail the range tests. NaN needs its own check because every comparison with
		// NaN is false.
		if(value < Long.MIN_VALUE || value > Long.MAX_VALUE || Double.isNaN(value)) {
			throw new IxdaRoRuntimeException("Invalid value: " + value + " received as double does not fit into a long.");
		} else {
			// Math.round rounds half up, so 2.5 reads as 3 and -2.5 as -2.
			return Math.round(value);
		}
	}

	@Override
	public double readDouble(final int position) {
		return this.vector.get(position);
	}

}
