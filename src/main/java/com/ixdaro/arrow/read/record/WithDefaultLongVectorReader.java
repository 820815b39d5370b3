package com.ixdaro.arrow.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} implementation for long values that handles null values by returning a default value.
 */
public class WithDefaultLongVectorReader extends ArrowVectorReader {

  /** Reader of the underlying vector. */
  private final ArrowVectorReader longReader;
  /** Default value to return when the value is null. */
  private final long defaultValue;

  public WithDefaultLongVectorReader(ArrowVectorReader longReader, long defaultValue) {
    super();
    this.longReader = longReader;
    this.defaultValue = defaultValue;
  }

  /**
   * A null position yields defaultValue; the wrapped reader is asked for readLong only at non-null
   * positions.
   */
  @Override
  public long readLong(int position) {
    if (longReader.isNull(position)) {
      return this.defaultValue;
    }
    return longReader.readLong(position);
  }

  /**
   * Boxes the result of readLong, so a null position returns the boxed default and never null.
   */
  @Override
  public Object read(int position) {
    return readLong(position);
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return longReader.getUnderlyingVector();
  }
}
