package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} implementation for int values that handles null values by returning a default value.
 */
public class WithDefaultIntVectorReader extends ArrowVectorReader {

  /** Reader of the underlying vector. */
  private final ArrowVectorReader intReader;
  /** Default value to return when the value is null. */
  private final int defaultValue;

  public WithDefaultIntVectorReader(ArrowVectorReader intReader, int defaultValue) {
    super();
    this.intReader = intReader;
    this.defaultValue = defaultValue;
  }

  /**
   * A null position yields defaultValue; the wrapped reader is asked for readInt only at non-null
   * positions.
   */
  @Override
  public int readInt(int position) {
    if (intReader.isNull(position)) {
      return this.defaultValue;
    }
    return intReader.readInt(position);
  }

  /**
   * Boxes the result of readInt, so a null position returns the boxed default and never null.
   */
  @Override
  public Object read(int pos) {
    return readInt(pos);
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return intReader.getUnderlyingVector();
  }
}
