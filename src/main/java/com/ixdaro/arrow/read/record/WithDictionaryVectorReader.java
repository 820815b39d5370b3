package com.ixdaro.arrow.read.record;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.qfs.vector.IVector;

import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.FieldVector;

/**
 * Class to handle dictionarized vectors.
 * The data is in the dictionary vector, only pointers are in the underlying vector.
 */
public class WithDictionaryVectorReader extends ArrowVectorReader {

	/**
	 * Vector of index pointing towards the dictionary
	 */
	protected final BaseIntVector indexVector;

	/**
	 * Reader of the dictionary vector.
	 */
	protected final ArrowVectorReader dictionaryVectorReader;

	/**
	 * Constructor
	 */
	public WithDictionaryVectorReader(BaseIntVector indexVector, ArrowVectorReader dictionaryVectorReader) {
		super();
		this.indexVector = indexVector;
		this.dictionaryVectorReader = dictionaryVectorReader;
	}

    /**
     * Throws because the values live in the dictionary, so no single vector holds this field.
     */
    @Override
    protected FieldVector getUnderlyingVector() {
        throw new IxdaRoRuntimeException("Not supported for dictionarized Fields");
    }
	
	/**
	 * The index is checked first, so the dictionary is consulted only when the index slot holds a
	 * value.
	 */
	@Override
	public boolean isNull(int pos) {
		return this.indexVector.isNull(pos) || this.dictionaryVectorReader.isNull(this.getIndex(pos));
	}
	
	/**
	 * The stored index, whatever the width of the index vector, is the dictionary position.
	 */
	private int getIndex(int pos) {
		return (int) this.indexVector.getValueAsLong(pos);
	}

	/**
	 * No null check here; callers check isNull first. The typed reads below follow the same rule.
	 */
	@Override
	public Object read(int pos) {
		return this.dictionaryVectorReader.read(this.getIndex(pos));
	}

	@Override
	public int readInt(int pos) {
		return this.dictionaryVectorReader.readInt(this.getIndex(pos));
	}

	@Override
	public boolean readBoolean(int pos) {
		return this.dictionaryVectorReader.readBoolean(this.getIndex(pos));
	}

	@Override
	public long readLong(int pos) {
		return this.dictionaryVectorReader.readLong(this.getIndex(pos));
	}

	@Override
	public double readDouble(int pos) {
		return this.dictionaryVectorReader.readDouble(this.getIndex(pos));
	}

	@Override
	public float readFloat(int pos) {
		return this.dictionaryVectorReader.readFloat(this.getIndex(pos));
	}

	@Override
	public IVector readVector(int pos) {
		return this.dictionaryVectorReader.readVector(this.getIndex(pos));
	}
}
