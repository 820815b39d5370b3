package com.ixdaro.arrow.read.record;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.apache.arrow.vector.TimeStampMicroVector;

/**
 * A wrapper around an arrow {@link TimeStampMicroVector} implementing {@link IArrayReader} and
 * supporting further typing, allowing reads as {@link LocalDateTime}.
 *
 */
public class ArrowLocalDateTimeVectorReader extends ArrowVectorReader {

	protected final TimeStampMicroVector vector;

	/**
	 * Wrapper implementation around an arrow {@link TimeStampMicroVector} representing a vector of a record block.
	 *
	 * @param vector The underlying TimeStampMicro vector.
	 */
	public ArrowLocalDateTimeVectorReader(final TimeStampMicroVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected TimeStampMicroVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public LocalDateTime read(final int position) {
		// The value is taken as microseconds of epoch time, all of its digits kept.
		Instant i = Instant.EPOCH.plus(this.vector.get(position), ChronoUnit.MICROS);
		// The result carries no zone. UTC is fixed here rather than the JVM default.
		return LocalDateTime.ofInstant(i, ZoneOffset.UTC);
	}

}
