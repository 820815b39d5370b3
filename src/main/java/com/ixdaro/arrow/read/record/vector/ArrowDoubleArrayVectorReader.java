package com.ixdaro.arrow.read.record.vector;

import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayDoubleVector;

import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.complex.ListVector;

/** {@link AArrayArrowVectorReader} implementation for an array of doubles. */
public class ArrowDoubleArrayVectorReader extends AArrayArrowVectorReader<Float8Vector> {

	public ArrowDoubleArrayVectorReader(ListVector vector, Float8Vector innerVector) {
		super(vector, innerVector);
	}

	/** Copies inner positions firstIndex to firstIndex + size - 1. */
	@Override
	protected IVector createVector(int firstIndex, int size) {
		double[] data = new double[size];

		for (int i = 0; i < size; i++) {
			data[i] = this.innerVector.get(firstIndex + i);
		}

		return new ArrayDoubleVector(data);
	}

}
