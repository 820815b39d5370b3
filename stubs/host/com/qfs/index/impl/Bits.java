// Stand-in for the host framework: bit helpers for packed longs.
package com.qfs.index.impl;

/** Reads flags and packed values out of a long. */
public final class Bits {

  private Bits() {}

  /** @return whether every bit of {@code mask} is set in {@code value} */
  public static boolean isSet(long value, long mask) {
    return (value & mask) == mask;
  }

  /** @return the low 32 bits of {@code value} (the position packed with flags above them) */
  public static int unpack2(long value) {
    return (int) value;
  }
}
