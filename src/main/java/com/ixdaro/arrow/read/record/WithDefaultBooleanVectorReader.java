/*
 * Wraps another reader so that boolean reads of a null slot give a fixed default; both readBoolean
 * and read go through this substitution, while the other typed reads throw as in the base class.
 */
package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * A wrapper around an arrow {@link BitVector} which return a default value instead of null.
 *
 */
public class WithDefaultBooleanVectorReader extends ArrowVectorReader {

	private final ArrowVectorReader booleanReader;
	private final boolean defaultValue;

	public WithDefaultBooleanVectorReader(final ArrowVectorReader booleanReader, final boolean defaultValue) {
		this.booleanReader = booleanReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean readBoolean(int i) {
		// The null check runs first, so with default false a null row reads as false, and read
		// never returns null.
		if (this.booleanReader.isNull(i)) {
			return this.defaultValue;
		}
		return this.booleanReader.readBoolean(i);
	}

	@Override
	public Object read(int i) {
		return readBoolean(i);
	}

	/**
	 * Inherited isNull still reports true for slots that read as the default.
	 */
	@Override
	protected FieldVector getUnderlyingVector() {
		return this.booleanReader.getUnderlyingVector();
	}

}
