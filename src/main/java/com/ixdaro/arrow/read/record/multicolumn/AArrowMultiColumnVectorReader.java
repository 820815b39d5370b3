package com.ixdaro.arrow.read.record.multicolumn;

import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.qfs.chunk.IArrayReader;

import java.util.List;

/**
 * {@link IArrayReader} implementation for an array vector containing a column defined by
 * several Arrow vectors.
 */
public abstract class AArrowMultiColumnVectorReader implements IArrayReader {

  protected final List<ArrowVectorReader> readers;

  protected AArrowMultiColumnVectorReader(List<ArrowVectorReader> readers) {
    this.readers = readers;
  }

  /**
   * A multi-column value is never reported null as a whole. Element i of a read result comes from
   * the i-th reader in the list.
   */
  @Override
  public boolean isNull(int pos) {
    // Never reports a null value
    return false;
  }
}
