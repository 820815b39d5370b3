// Stand-in for the host framework: stream helpers.
package com.ixdaro.util.impl;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Stream helpers. */
public final class StreamUtil {

  private StreamUtil() {}

  /** The indexes 0 to size - 1 of the collection. */
  public static IntStream ofIndexes(final Collection<?> collection) {
    return IntStream.range(0, collection.size());
  }

  /** A sequential stream over the iterable. */
  public static <T> Stream<T> toStream(final Iterable<T> iterable) {
    return StreamSupport.stream(iterable.spliterator(), false);
  }

  /** Collects entries into an unmodifiable map (duplicate keys are refused). */
  public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToUnmodifiableMap() {
    return Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue);
  }
}
