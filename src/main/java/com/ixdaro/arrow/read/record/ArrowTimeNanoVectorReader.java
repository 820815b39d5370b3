package com.ixdaro.arrow.read.record;

import java.time.LocalTime;

import org.apache.arrow.vector.TimeNanoVector;

/**
 * A wrapper around an arrow {@link TimeNanoVector} implementing {@link IArrayReader} and supporting further typing,
 * allowing reads as {@link LocalTime}.
 *
 */
public class ArrowTimeNanoVectorReader extends ArrowVectorReader {

	protected final TimeNanoVector vector;

	/**
	 * Wrapper implementation around an arrow {@link TimeNanoVector} representing a vector of a record block.
	 *
	 * @param vector The underlying TimeNano vector.
	 */
	public ArrowTimeNanoVectorReader(final TimeNanoVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected TimeNanoVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public LocalTime read(final int position) {
		// Nanoseconds since midnight are used as is, so 1_000_000 reads as 00:00:00.001. Values
		// outside one day make ofNanoOfDay throw DateTimeException.
		return LocalTime.ofNanoOfDay(this.vector.get(position));
	}

}
