package com.ixdaro.arrow.read.record;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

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
		// TimeUnit.toMillis truncates, dropping sub-millisecond digits: 1_000_999 micros becomes
		// 1_000 ms. The value is taken as epoch time.
		Instant i = Instant.ofEpochMilli(TimeUnit.MICROSECONDS.toMillis(this.vector.get(position)));
		// The result carries no zone. UTC is fixed here rather than the JVM default.
		return LocalDateTime.ofInstant(i, ZoneOffset.UTC);
	}

}
