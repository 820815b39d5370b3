package com.ixdaro.arrow.read.record;

import java.time.LocalDate;

import org.apache.arrow.vector.DateDayVector;

/**
 * A wrapper around an arrow {@link DateDayVector} implementing {@link IArrayReader} and supporting further typing,
 * allowing reads as {@link LocalDate}.
 *
 */
public class ArrowLocalDateVectorReader extends ArrowVectorReader {

	protected final DateDayVector vector;

	/**
	 * Wrapper implementation around an arrow {@link DateDayVector} representing a vector of a record block.
	 *
	 * @param vector The underlying DateDay vector.
	 */
	public ArrowLocalDateVectorReader(final DateDayVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected DateDayVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public LocalDate read(final int i) {
		// DateDayVector holds days since the epoch, so 0 is the epoch day and 1 the day after.
		// Negative values fall before it.
		return LocalDate.ofEpochDay(this.vector.get(i));
	}

}
