package com.ixdaro.arrow.read.record;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.arrow.vector.DecimalVector;

/**
 * A wrapper around an arrow {@link DecimalVector} with long values allowing a reading as a long (rounding the
 * decimal and checking that it fits into a long).
 *
 */
public class ArrowLongFromDecimalVectorReader extends ArrowVectorReader {

	protected final DecimalVector vector;

	/**
	 * Wrapper implementation around an arrow {@link DecimalVector} which reads a decimal vector as a long one.
	 *
	 * @param vector The underlying decimal vector.
	 */
	public ArrowLongFromDecimalVectorReader(final DecimalVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected DecimalVector getUnderlyingVector() {
		return vector;
	}

	@Override
	public long readLong(final int position) {
		final BigDecimal value = this.vector.getObject(position);
		try {
			// The fraction is rounded HALF_EVEN, so 2.5 becomes 2, and every integer digit is kept.
			// longValueExact then throws only on values outside the long range.
			return value.setScale(0, RoundingMode.HALF_EVEN).longValueExact();
		} catch(final ArithmeticException e) {
			throw new IxdaRoRuntimeException("Invalid value: " + value + " received as BigDecimal does not fit into a long.", e);
		}
	}

	@Override
	public double readDouble(final int position) {
		// doubleValue may lose digits but never throws. Magnitudes beyond the double range become
		// infinities.
		final BigDecimal value = this.vector.getObject(position);
		return value.doubleValue();
	}

}
