package com.ixdaro.arrow.write;

import com.qfs.store.Types;
import com.qfs.vector.IVector;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Skeleton implementation of an {@link IArrowVectorFeeder} allowing to feed the underlying vector (the indices one) and the data vector
 *
 */
public abstract class AArrayArrowVectorFeeder implements IArrowVectorFeeder {

	protected final ListVector listVector;
	/**
	 * Next free slot in the shared data vector. Every list is appended after the previous one, so
	 * this only grows until reset.
	 */
	protected int position = 0;

	/**
	 * Constructor
	 * @param listVector the vector to feed
	 * @param underlyingType the data type of the underlying data vector
	 */
	protected AArrayArrowVectorFeeder(ListVector listVector, FieldType underlyingType) {
		this.listVector = listVector;
		// Creates the data child vector so that subclasses can cast getDataVector to their typed
		// vector right after super.
		this.listVector.addOrGetVector(underlyingType);
	}

	/**
	 * Return a constant with the data type we expect to receive
	 */
	protected abstract int getExpectedType();

	/**
	 * Allow us to create, as needed, a buffer (of a given size in parameter)
	 * which will be used to store the values to transfer
	 */
	protected abstract void initBufferSize(int size);

	/**
	 * Transfer the value of the vector (in parameter) to the
	 * buffer values
	 */
	protected abstract void transferToBuffer(IVector vector);

	/**
	 * Write the buffer values in the data vector
	 * @param size
	 * @return the next index
	 */
	protected abstract int writeInUnderlyingVector(int size);

	/**
	 * The buffer is filled before startNewValue, so the list's offsets and data are written
	 * together. A list of 3 values followed by one of 2 fills data slots 0-2, then 3-4, and leaves
	 * position at 5. The type assert runs only with assertions enabled.
	 */
	@Override
	public void write(int index, Object o) {
		IVector vector = (IVector) o;
		assert vector.getComponentType() == this.getExpectedType() :
				"Wrong vector type : expected type " + Types.getTypeString(this.getExpectedType()) + " and received :" + Types.getTypeString(vector.getComponentType());
		int size = vector.size();

		//initialize the buffer (if necessary)
		this.initBufferSize(size);

		//transfer the values to the buffer
		this.transferToBuffer(vector);

		// indicate we start a new value
		this.listVector.startNewValue(index);
		// write the data
		this.position = this.writeInUnderlyingVector(size);
		// indicate we ended writing a value
		this.listVector.endValue(index, size);
	}

	@Override
	public FieldVector getVector() {
		return this.listVector;
	}

	/**
	 * position and the list vector are reset together so the next write starts again at data slot
	 * 0.
	 */
	@Override
	public void reset() {
		this.position = 0;
		this.listVector.reset();
	}
}
