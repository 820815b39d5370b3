package com.ixdaro.arrow.read.record;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.TimeMicroVector;

/**
 * A wrapper around an arrow {@link TimeMicroVector} implementing {@link IArrayReader} and supporting typing, allowing
 * reads as {@link LocalTime}.
 *
 */
public class ArrowTimeMicroVectorReader extends ArrowVectorReader {

	protected final TimeMicroVector vector;

	/**
	 * Wrapper implementation around an arrow {@link TimeMicroVector} representing a vector of a record block.
	 *
	 * @param vector The underlying TimeMicro vector.
	 */
	public ArrowTimeMicroVectorReader(final TimeMicroVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected TimeMicroVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public LocalTime read(final int position) {
		// Microseconds since midnight are scaled to nanos, so 1_000 reads as 00:00:00.001.
		// ofNanoOfDay throws DateTimeException outside 0 to 86_399_999_999_999 ns.
		return LocalTime.ofNanoOfDay(TimeUnit.MICROSECONDS.toNanos(this.vector.get(position)));
	}

}
