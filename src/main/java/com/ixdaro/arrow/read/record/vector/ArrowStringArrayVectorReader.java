/*
 * Reads one list cell of a string-array field. The base class turns the row position into a start
 * index and element count from the list offsets, and this class copies that many strings out of
 * the inner VarChar vector into an object vector.
 */
package com.ixdaro.arrow.read.record.vector;

import com.ixdaro.arrow.read.record.ArrowStringVectorReader;
import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayObjectVector;

import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * {@link AArrayArrowVectorReader} implementation for an array of String.
 *
 */
public class ArrowStringArrayVectorReader extends AArrayArrowVectorReader<VarCharVector> {

	public ArrowStringArrayVectorReader(ListVector vector, VarCharVector innerVector) {
		super(vector, innerVector);
	}

	@Override
	protected IVector createVector(int firstIndex, int size) {
		String[] data = new String[size];

		for(int i = 0; i < data.length; i++) {
			// A row's elements sit contiguously in the inner vector, so a row starting at 5 with
			// size 3 reads inner positions 5, 6 and 7.
			int pos = firstIndex + i;
			data[i] =  ArrowStringVectorReader.readString(this.innerVector, pos);
		}

		return new ArrayObjectVector(data);
	}


}
