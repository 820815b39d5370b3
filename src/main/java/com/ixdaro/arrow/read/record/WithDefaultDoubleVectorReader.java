/*
 * Wraps another reader so that double reads of a null slot give a fixed default; both readDouble
 * and read go through this substitution, while the other typed reads throw as in the base class.
 */
package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * A wrapper around an arrow {@link Float8Vector} which return a default value instead of null.
 *
 */
public class WithDefaultDoubleVectorReader extends ArrowVectorReader {

	private final ArrowVectorReader doubleReader;
	private final double defaultValue;

	public WithDefaultDoubleVectorReader(final ArrowVectorReader doubleReader, final double defaultValue) {
		this.doubleReader = doubleReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public double readDouble(int i) {
		// The null check runs first, so with default 0.0 a null row reads as 0.0, boxed by read.
		if (this.doubleReader.isNull(i)) {
			return this.defaultValue;
		}
		return this.doubleReader.readDouble(i);
	}

	@Override
	public Object read(int i) {
		return readDouble(i);
	}

	/**
	 * Inherited isNull still reports true for slots that read as the default.
	 */
	@Override
	protected FieldVector getUnderlyingVector() {
		return this.doubleReader.getUnderlyingVector();
	}

}
