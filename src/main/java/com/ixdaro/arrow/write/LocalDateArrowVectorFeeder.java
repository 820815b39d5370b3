/*
 * Writes nullable LocalDate values into an Arrow DateDayVector as day counts from the epoch. Its
 * plugin key is the simple class name LocalDate rather than a store type code; getVector and reset
 * expose and clear the vector.
 */
package com.ixdaro.arrow.write;

import java.time.LocalDate;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.FieldVector;

/**
 * Implementation of a {@link IArrowVectorFeeder} for {@link LocalDate} values.
 *
 */
public class LocalDateArrowVectorFeeder implements IArrowVectorFeeder {

  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(LocalDate.class);

  private static final long serialVersionUID = 51004L;

  private final DateDayVector vector;

  /**
   * Constructor.
   *
   * @param allocator {@link RootAllocator}
   * @param name      Vector name.
   */
  public LocalDateArrowVectorFeeder(RootAllocator allocator, String name) {
    this.vector = new DateDayVector(name, allocator);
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
      // toEpochDay returns a long that is narrowed to int, so epoch day 100 is stored as 100, and
      // only the low 32 bits are kept for counts outside the int range. An object that is not a
      // LocalDate throws ClassCastException.
      this.vector.setSafe(index, (int) ((LocalDate) o).toEpochDay());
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
