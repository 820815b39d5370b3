/*
 * Builds the catalogue of Arrow vector feeders that this plugin offers: the constructor registers
 * thirteen feeder classes, one per supported value type, each under its own PLUGIN_KEY with a
 * short description. The shown feeders derive their keys through
 * ArrowVectorsUtil.getPluginKeyFrom, either from a store type constant or from a Java class.
 */
package com.ixdaro.arrow.write.impl;

import com.ixdaro.arrow.write.BooleanArrowVectorFeeder;
import com.ixdaro.arrow.write.DoubleArrayArrowVectorFeeder;
import com.ixdaro.arrow.write.DoubleArrowVectorFeeder;
import com.ixdaro.arrow.write.FloatArrayArrowVectorFeeder;
import com.ixdaro.arrow.write.FloatArrowVectorFeeder;
import com.ixdaro.arrow.write.IArrowVectorFeeder;
import com.ixdaro.arrow.write.IntegerArrayArrowVectorFeeder;
import com.ixdaro.arrow.write.IntegerArrowVectorFeeder;
import com.ixdaro.arrow.write.LocalDateArrowVectorFeeder;
import com.ixdaro.arrow.write.LocalDateTimeArrowVectorFeeder;
import com.ixdaro.arrow.write.LongArrayArrowVectorFeeder;
import com.ixdaro.arrow.write.LongArrowVectorFeeder;
import com.ixdaro.arrow.write.StringArrowVectorFeeder;
import com.ixdaro.arrow.write.ZonedDateTimeArrowVectorFeeder;
import com.quartetfs.fwk.types.impl.ExtendedPlugin;

/**
 * Typed to IArrowVectorFeeder, so every registered class is a feeder whose getType returns the key
 * it is registered under.
 */
public class ArrowVectorFeederExtendedPlugin extends ExtendedPlugin<IArrowVectorFeeder> {

  /**
   * Constructor.
   */
  public ArrowVectorFeederExtendedPlugin() {
    super();

    // Each add call pairs the feeder's PLUGIN_KEY, a readable description and the implementing
    // class.
    add(
        BooleanArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for boolean vectors",
        BooleanArrowVectorFeeder.class);
    add(
        DoubleArrayArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for double[] vectors",
        DoubleArrayArrowVectorFeeder.class);
    add(
        DoubleArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for double vectors",
        DoubleArrowVectorFeeder.class);
    add(
        FloatArrayArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for float[] vectors",
        FloatArrayArrowVectorFeeder.class);
    add(
        FloatArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for float vectors",
        FloatArrowVectorFeeder.class);
    add(
        IntegerArrayArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for int[] vectors",
        IntegerArrayArrowVectorFeeder.class);
    add(
        IntegerArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for int vectors",
        IntegerArrowVectorFeeder.class);
    add(
        LocalDateArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for vectors of local dates",
        LocalDateArrowVectorFeeder.class);
    add(
        LocalDateTimeArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for vectors of local datetimes.",
        LocalDateTimeArrowVectorFeeder.class);
    // Scalar and array longs stay apart because their keys come from different type constants,
    // TYPE_LONG_ARRAY here and TYPE_LONG below.
    add(
        LongArrayArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for long[] vectors.",
        LongArrayArrowVectorFeeder.class);
    add(
        LongArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for long vectors.",
        LongArrowVectorFeeder.class);
    add(
        StringArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for string vectors.",
        StringArrowVectorFeeder.class);
    // This key is derived from the ZonedDateTime class rather than a store type constant, and its
    // feeder keeps only epoch seconds.
    add(
        ZonedDateTimeArrowVectorFeeder.PLUGIN_KEY,
        "Feeder for vectors of zoned datetimes.",
        ZonedDateTimeArrowVectorFeeder.class);
  }
}
