package com.ixdaro.arrow.read.record.vector;

import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayFloatVector;

import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.complex.ListVector;

/** {@link AArrayArrowVectorReader} implementation for an array of floats. */
public class ArrowFloatArrayVectorReader extends AArrayArrowVectorReader<Float4Vector> {

	public ArrowFloatArrayVectorReader(ListVector vector, Float4Vector innerVector) {
		super(vector, innerVector);
	}

	/** Copies inner positions firstIndex to firstIndex + size - 1. */
	@Override
	protected IVector createVector(int firstIndex, int size) {
		float[] data = new float[size];

		for (int i = 0; i < size; i++) {
			data[i] = this.innerVector.get(firstIndex + i);
		}

		return new ArrayFloatVector(data);
	}

}
