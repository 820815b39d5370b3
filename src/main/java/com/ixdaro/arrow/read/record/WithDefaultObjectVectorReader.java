package com.ixdaro.arrow.read.record;

import jakarta.annotation.Nullable;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} implementation that replaces null value by a default value.
 *
 */
public class WithDefaultObjectVectorReader extends ArrowVectorReader {

	/** Underlying reader. */
	private final ArrowVectorReader reader;
	/** Default value to return when the value is null. */
	@Nullable
	private final Object defaultValue;

	/**
	 * Constructor
	 */
	public WithDefaultObjectVectorReader(ArrowVectorReader reader, @Nullable Object defaultValue) {
		super();
		this.reader = reader;
		this.defaultValue = defaultValue;
	}

	/**
	 * A null position yields defaultValue. That default may itself be null, so this can still
	 * return null when no default was given.
	 */
	@Override
	public Object read(int pos) {
		if(reader.isNull(pos)) return this.defaultValue;
		return reader.read(pos);
	}

    @Override
    protected FieldVector getUnderlyingVector() {
        return reader.getUnderlyingVector();
    }
	
}
