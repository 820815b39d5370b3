package com.ixdaro.arrow.read.record;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * A wrapper around an arrow {@link TimeStampVector} implementing {@link IArrayReader} and supporting further typing,
 * allowing reads as {@link ZonedDateTime}.
 *
 */
public class ArrowTimeStampVectorReader extends ArrowVectorReader {

	protected final TimeStampVector vector;
	/** the zoneId of the vector, retrieved with the Field */
	protected final ZoneId zoneId;

	/**
	 * Wrapper implementation around an arrow {@link TimeStampVector} representing a vector of a record block.
	 *
	 * @param vector The underlying TimeStamp vector.
	 */
	public ArrowTimeStampVectorReader(final TimeStampVector vector) {
		super();
		this.vector = vector;
		// The zone is resolved once, from the Arrow field's timestamp type. ZoneId.of throws if
		// the ID does not parse.
		this.zoneId = ZoneId.of(((ArrowType.Timestamp) vector.getField().getFieldType().getType()).getTimezone());
	}

	@Override
	protected TimeStampVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public ZonedDateTime read(final int position) {
		final Types.MinorType type = this.vector.getMinorType();
		// Only the timezone-aware minor types are handled. Every other type throws at read time,
		// not at construction.
		switch (type) {
			case TIMESTAMPMICROTZ:
				// Micro and nano values keep their sub-millisecond digits.
				return Instant.EPOCH
						.plus(this.vector.get(position), ChronoUnit.MICROS)
						.atZone(this.zoneId);
			case TIMESTAMPMILLITZ:
				return Instant
						.ofEpochMilli(this.vector.get(position))
						.atZone(this.zoneId);
			case TIMESTAMPNANOTZ:
				return Instant.EPOCH
						.plus(this.vector.get(position), ChronoUnit.NANOS)
						.atZone(this.zoneId);
			case TIMESTAMPSECTZ:
				return Instant
						.ofEpochMilli(TimeUnit.SECONDS.toMillis(this.vector.get(position)))
						.atZone(this.zoneId);
			default:
				throw new IxdaRoRuntimeException("Unsupported TimeStampVector MinorType: " + type);
		}

	}

}
