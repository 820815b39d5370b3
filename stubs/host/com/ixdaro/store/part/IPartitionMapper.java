// Stand-in for the host framework: maps a point (its dictionary coordinates) to a partition.
package com.ixdaro.store.part;

import com.qfs.chunk.IArrayReader;

/** Gives the partition of a point read as its coordinates (one dictionary position per field). */
@FunctionalInterface
public interface IPartitionMapper {

  /** Every point in partition 0. */
  IPartitionMapper SINGLE_PARTITION = coordinates -> 0;

  int getPartitionId(IArrayReader coordinates);

  /**
   * @return a mapper putting a point in partition {@code position % partitionCount} of its
   *     coordinate {@code coordinateIndex}
   */
  static IPartitionMapper modulo(int coordinateIndex, int partitionCount) {
    return coordinates -> coordinates.readInt(coordinateIndex) % partitionCount;
  }
}
