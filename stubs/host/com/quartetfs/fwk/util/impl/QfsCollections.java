// Stand-in for the host framework: collection helpers.
package com.quartetfs.fwk.util.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Collection helpers. */
public final class QfsCollections {

  private QfsCollections() {}

  /** A new map with the same keys (in the same order) and the transformed values. */
  public static <K, V, R> Map<K, R> mapValues(
      final Map<K, V> map, final Function<? super V, ? extends R> function) {
    final Map<K, R> result = new LinkedHashMap<>();
    map.forEach((k, v) -> result.put(k, function.apply(v)));
    return result;
  }
}
