/*
 * Wraps another reader so that float reads of a null slot give a fixed default; both readFloat and
 * read go through this substitution, while the other typed reads throw as in the base class.
 */
package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * A wrapper around an arrow {@link Float4Vector} which return a default value instead of null.
 *
 */
public class WithDefaultFloatVectorReader extends ArrowVectorReader {

	private final ArrowVectorReader floatReader;
	private final float defaultValue;

	public WithDefaultFloatVectorReader(final ArrowVectorReader floatReader, final float defaultValue) {
		this.floatReader = floatReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public float readFloat(int i) {
		// The null check runs first, so with default 0f a null row reads as 0f, boxed by read.
		if (this.floatReader.isNull(i)) {
			return this.defaultValue;
		}
		return this.floatReader.readFloat(i);
	}

	@Override
	public Object read(int i) {
		return readFloat(i);
	}

	/**
	 * Inherited isNull still reports true for slots that read as the default.
	 */
	@Override
	protected FieldVector getUnderlyingVector() {
		return this.floatReader.getUnderlyingVector();
	}

}
