package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * A wrapper around an {@link ArrowVectorReader} which returns a default value
 * if the string representation of a value to be read is empty.
 * <p>
 * For example, when reading a VarCharVector as string, empty string is not a valid value.
 *
 */
public class ArrowToStringNotEmptyVectorReader extends ArrowVectorReader {

	/** {@link ArrowVectorReader} which provides values read instead of this reader. */
	private final ArrowVectorReader reader;
	/** Default value returned when the read value is the empty {@link String}. */
	private final Object defaultValue;

	/**
	 * Create an {@link ArrowVectorReader} which returns a default value if the string representation of a not null
	 * value to be read is empty. Otherwise, it just delegate the load to another reader.
	 *
	 * @param reader       The underlying reader to delegate reads to.
	 * @param defaultValue The default value to be returned when actual values is empty string.
	 */
	public ArrowToStringNotEmptyVectorReader(final ArrowVectorReader reader, final Object defaultValue) {
		super();
		this.reader = reader;
		this.defaultValue = defaultValue;
	}

	@Override
	protected FieldVector getUnderlyingVector() {
		// isNull goes to the wrapped vector, so a slot whose empty value is replaced by the
		// default still reports not null.
		return this.reader.getUnderlyingVector();
	}

	@Override
	public Object read(final int position) {
		final Object result = this.reader.read(position);
		// A null stays null and never takes the default. Only values whose toString is empty are
		// replaced.
		if (null == result) {
			return null;
		} else if (result.toString().isEmpty()) {
			return this.defaultValue;
		}
		return result;
	}

}
