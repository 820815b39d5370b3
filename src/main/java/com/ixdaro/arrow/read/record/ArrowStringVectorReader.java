package com.ixdaro.arrow.read.record;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.VarCharVector;

/**
 * A wrapper around an arrow {@link VarCharVector} implementing {@link IArrayReader} and supporting further typing,
 * allowing reads as {@link String}.
 *
 */
public class ArrowStringVectorReader extends ArrowVectorReader {

	protected final VarCharVector vector;

	/**
	 * Wrapper implementation around an arrow {@link VarCharVector} representing a vector of a record block.
	 *
	 * @param vector The underlying VarChar vector.
	 */
	public ArrowStringVectorReader(final VarCharVector vector) {
		super();
		this.vector = vector;
	}

	@Override
	protected VarCharVector getUnderlyingVector() {
		return this.vector;
	}

	/**
	 * Overridden so reads give a String; the base read would return Arrow's Text from getObject.
	 */
	@Override
	public String read(final int position) {
		return readString(this.vector, position);
	}

	/**
	 * Read the String value in a {@link VarCharVector} at some position, the same way as the ArrowStringVectorReader.
	 */
	public static String readString(final VarCharVector varCharVector, final int position) {
		// A null slot reads as null. Bytes are decoded as UTF-8. Malformed sequences become
		// replacement characters rather than failing.
		if (varCharVector.isNull(position)) {
			return null;
		}
		return new String(varCharVector.get(position), StandardCharsets.UTF_8);
	}

}
