/*
 * Writes nullable LocalDateTime values into an Arrow second-resolution timestamp vector. Its
 * plugin key is the simple class name LocalDateTime; getVector and reset expose and clear the
 * vector.
 */
package com.ixdaro.arrow.write;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecVector;

/**
 * Implementation of a {@link IArrowVectorFeeder} for {@link LocalDateTime} values.
 *
 */
public class LocalDateTimeArrowVectorFeeder implements IArrowVectorFeeder {

  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(LocalDateTime.class);

  private static final long serialVersionUID = 51004L;

  private final TimeStampSecVector vector;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public LocalDateTimeArrowVectorFeeder(RootAllocator allocator, String name) {
    this.vector = new TimeStampSecVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(int index, Object o) {
    if (o == null) {
      this.vector.setNull(index);
    } else {
      // The local date-time is read as if it were UTC, so no zone shift is applied, and
      // getEpochSecond drops the fraction: a value 90.5 seconds after the epoch is stored as 90.
      // Anything other than a LocalDateTime throws ClassCastException.
      this.vector.setSafe(index, ((LocalDateTime) o).toInstant(ZoneOffset.UTC).getEpochSecond());
    }
  }

  @Override
  public void reset() {
    this.vector.reset();
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

}
