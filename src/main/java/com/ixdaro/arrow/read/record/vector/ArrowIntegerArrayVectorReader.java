package com.ixdaro.arrow.read.record.vector;

import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayIntegerVector;

import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.complex.ListVector;

/** {@link AArrayArrowVectorReader} implementation for an array of ints. */
public class ArrowIntegerArrayVectorReader extends AArrayArrowVectorReader<IntVector> {

	public ArrowIntegerArrayVectorReader(ListVector vector, IntVector innerVector) {
		super(vector, innerVector);
	}

	/** Copies inner positions firstIndex to firstIndex + size - 1. */
	@Override
	protected IVector createVector(int firstIndex, int size) {
		int[] data = new int[size];

		for (int i = 0; i < size; i++) {
			data[i] = this.innerVector.get(firstIndex + i);
		}

		return new ArrayIntegerVector(data);
	}

}
