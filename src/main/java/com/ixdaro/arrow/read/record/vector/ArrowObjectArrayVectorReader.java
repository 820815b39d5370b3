package com.ixdaro.arrow.read.record.vector;

import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayObjectVector;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * {@link AArrayArrowVectorReader} implementation for an array of any other element type, read
 * through Arrow's {@code getObject}.
 */
public class ArrowObjectArrayVectorReader extends AArrayArrowVectorReader<FieldVector> {

	public ArrowObjectArrayVectorReader(ListVector vector) {
		super(vector, vector.getDataVector());
	}

	/** Copies inner positions firstIndex to firstIndex + size - 1; null elements stay null. */
	@Override
	protected IVector createVector(int firstIndex, int size) {
		Object[] data = new Object[size];

		for (int i = 0; i < size; i++) {
			data[i] = this.innerVector.getObject(firstIndex + i);
		}

		return new ArrayObjectVector(data);
	}

}
