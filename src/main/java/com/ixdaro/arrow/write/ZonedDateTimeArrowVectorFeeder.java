package com.ixdaro.arrow.write;

import java.time.ZonedDateTime;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecVector;

/**
 * {@link IArrowVectorFeeder} for vectors of {@link ZonedDateTime}.
 * <p>
 * The time zone is not kept: all dates are stored as epoch seconds in UTC. It is up to
 * a consumer to handle the time zone to correctly interpret the data.
 */
public class ZonedDateTimeArrowVectorFeeder implements IArrowVectorFeeder {

  /** Key of this plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(ZonedDateTime.class);
  private static final long serialVersionUID = 51004L;
  /** Underlying vector. */
  private final TimeStampSecVector vector;

  /**
   * Creates an instance of this plugin.
   *
   * @param allocator Allocator from which to create the underlying vector.
   * @param name      Name of the created vector.
   */
  public ZonedDateTimeArrowVectorFeeder(final RootAllocator allocator, final String name) {
    this.vector = new TimeStampSecVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return vector;
  }

  @Override
  public void write(int index, final Object o) {
    if (o == null) {
      this.vector.setNull(index);
    } else {
      // toEpochSecond drops the zone and any fraction of a second. Two values naming the same
      // instant in different zones store the same number. Any type other than ZonedDateTime fails
      // the cast with ClassCastException.
      this.vector.setSafe(index, ((ZonedDateTime) o).toEpochSecond());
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
