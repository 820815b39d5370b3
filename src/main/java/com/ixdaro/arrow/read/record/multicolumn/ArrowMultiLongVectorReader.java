/*
 * Assembles one row of a multi-column field into a long vector. Each column reader in the list
 * supplies its readLong value at the same position, and slot i of the result comes from reader i.
 */
package com.ixdaro.arrow.read.record.multicolumn;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayLongVector;

import java.util.List;

/**
 * {@link AArrowMultiColumnVectorReader} implementation for a long vector containing several
 * {@link ArrowVectorReader} read as longs.
 *
 */
public class ArrowMultiLongVectorReader extends AArrowMultiColumnVectorReader {

  public ArrowMultiLongVectorReader(List<ArrowVectorReader> readers) {
    super(readers);
  }

  @Override
  public IVector read(int pos) {
    // There is one slot per reader, so an empty reader list yields an empty vector.
    long[] values = new long[readers.size()];

    for (int i = 0; i < readers.size(); i++) {
      ArrowVectorReader reader = readers.get(i);
      values[i] = reader.readLong(pos);
    }

    return new ArrayLongVector(values);
  }
}
