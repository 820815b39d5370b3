package com.ixdaro.arrow.read.record.vector;

import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayLongVector;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.complex.ListVector;

/** {@link AArrayArrowVectorReader} implementation for an array of longs. */
public class ArrowLongArrayVectorReader extends AArrayArrowVectorReader<BigIntVector> {

	public ArrowLongArrayVectorReader(ListVector vector, BigIntVector innerVector) {
		super(vector, innerVector);
	}

	/** Copies inner positions firstIndex to firstIndex + size - 1. */
	@Override
	protected IVector createVector(int firstIndex, int size) {
		long[] data = new long[size];

		for (int i = 0; i < size; i++) {
			data[i] = this.innerVector.get(firstIndex + i);
		}

		return new ArrayLongVector(data);
	}

}
