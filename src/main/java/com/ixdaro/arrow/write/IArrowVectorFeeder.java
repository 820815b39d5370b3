package com.ixdaro.arrow.write;

import com.quartetfs.fwk.types.IExtendedPluginValue;

import org.apache.arrow.vector.FieldVector;

/**
 * This interface provides a way of writing
 * data to an Arrow vector.
 *
 */
public interface IArrowVectorFeeder extends IExtendedPluginValue {
	
	/**
	 * Return the Arrow vector being fed
	 */
	FieldVector getVector();
	/**
	 * Define how the value at the given index of this Arrow vector should be set
	 */
	void write(int index, Object o);
	/**
	 * Allow to reset the underlying vector
	 */
	void reset();
	
	
	/**
	 * Create an {@link IArrowVectorFeeder} for the targeted type with the provided name 
	 */
	static IArrowVectorFeeder create(String type, String name) {
		// The argument order differs: this takes type then name, while createVector takes name
		// then type. Unknown types get a string feeder.
		return ArrowVectorsUtil.createVector(name, type);
	}
}
