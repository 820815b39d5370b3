/*
 * Steps through the rows of an ArrowRecordBlock by index. next() advances the position, getRecord
 * and getCurrentRow read the row at that position, and close releases the block's
 * VectorSchemaRoot.
 */
package com.ixdaro.arrow.read;

import com.ixdaro.arrow.read.record.ArrowRecordBlock;
import com.qfs.store.query.impl.ACursor;
import com.qfs.store.record.IRecordFormat;
import com.qfs.store.record.IRecordReader;
import com.qfs.store.record.IWritableRecordBlock;

/**
 * A cursor on {@linkplain ArrowRecordBlock arrow records}
 */
public class ArrowCursor extends ACursor {

	/**
	 * The records
	 */
	protected final ArrowRecordBlock records;
	/**
	 * The position within the records
	 */
	protected int position;

	/**
	 * Constructor
	 *
	 * @param records records
	 */
	public ArrowCursor(ArrowRecordBlock records) {
		this.records = records;
		// -1 means the cursor sits before the first row, so the first next() lands on row 0.
		position = -1;

	}

	@Override
	public boolean hasNext() {
		return position + 1 < records.size();
	}

	@Override
	public boolean next() {
		// For a block of size 3, position moves 0, 1, 2, and the fourth call returns false without
		// moving.
		if (position + 1 < records.size()) {
			position++;
			return true;
		}
		return false;
	}

	@Override
	public void rewind() {
		position = -1;
	}

	@Override
	public int getCurrentRow() {
		// Throws until next() has been called at least once after construction or rewind.
		ensureNext();
		return position;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.records.getRecordFormat();
	}

	@Override
	public IRecordReader getRecord() {
		ensureNext();
		return this.records.getRecord(this.position);
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		throw new UnsupportedOperationException("Cannot transfer cursor based on Arrow");
	}

	protected void ensureNext() {
		if (position == -1) {
			throw new IllegalStateException("next should have been called");
		}
	}

	@Override
	public void close() {
		// Closes the VectorSchemaRoot behind the whole block, not just this cursor's view of it.
		this.records.getVectorSchemaRoot().close();
	}
}
