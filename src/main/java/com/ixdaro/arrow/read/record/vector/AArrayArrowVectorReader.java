package com.ixdaro.arrow.read.record.vector;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.qfs.vector.IVector;

import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * {@link ArrowVectorReader} implementation for an Array field.
 *
 * The underlying Arrow vector is a {@link ListVector} containing an array per record.
 * This array is contained in an {@link ValueVector}.
 *
 * @param <InnerT> {@link ValueVector} contained in the {@link ListVector}.
 */
public abstract class AArrayArrowVectorReader<InnerT extends ValueVector> extends ArrowVectorReader {

	/** Vector containing the Array per record. */
	protected final ListVector vector;

	/** Internal values. */
	protected final InnerT innerVector;

	protected AArrayArrowVectorReader(ListVector vector, InnerT innerVector) {
		super();
		this.vector = vector;
		this.innerVector = innerVector;
	}

    /**
     * Reports the list vector, not the inner values vector.
     */
    @Override
    protected ListVector getUnderlyingVector() {
        return vector;
    }
	
	/**
	 * The list's elements are the inner positions between its start and end offsets. Offsets 4 and
	 * 7 give 3 values from inner positions 4, 5 and 6, and equal offsets give an empty vector.
	 */
	@Override
	public IVector read(int pos) {
		int first = this.vector.getElementStartIndex(pos);
		int last = this.vector.getElementEndIndex(pos);

		int size = last - first;

		return this.createVector(first, size);
	}

	/**
	 * Creates the internal values of the array corresponding to the given position in the array.
	 */
	protected abstract IVector createVector(int firstIndex, int size);
	
}
