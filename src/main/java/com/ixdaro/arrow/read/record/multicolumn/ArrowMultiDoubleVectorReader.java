package com.ixdaro.arrow.read.record.multicolumn;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.qfs.vector.IVector;
import com.qfs.vector.array.impl.ArrayDoubleVector;

import java.util.List;

/**
 * {@link AArrowMultiColumnVectorReader} implementation for a double vector containing several
 * {@link ArrowVectorReader} read as doubles.
 */
public class ArrowMultiDoubleVectorReader extends AArrowMultiColumnVectorReader {

  public ArrowMultiDoubleVectorReader(List<ArrowVectorReader> readers) {
    super(readers);
  }

  /** Builds one double per column reader, all read at the same row. */
  @Override
  public IVector read(int pos) {
    double[] values = new double[readers.size()];

    for (int i = 0; i < readers.size(); i++) {
      values[i] = readers.get(i).readDouble(pos);
    }

    return new ArrayDoubleVector(values);
  }
}
