// Stand-in for the host framework: plain thread-safe dictionary.
package com.qfs.dic.impl;

import com.qfs.dic.IWritableDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A thread-safe dictionary keeping its values in a list and their positions in a map. */
public class MapDictionary<K> implements IWritableDictionary<K> {

  private final Map<K, Integer> positions = new HashMap<>();
  private final List<K> values = new ArrayList<>();

  @Override
  public synchronized int map(final K value) {
    final Integer position = positions.get(value);
    if (position != null) {
      return position;
    }
    values.add(value);
    positions.put(value, values.size() - 1);
    return values.size() - 1;
  }

  @Override
  public synchronized K read(final int position) {
    return values.get(position);
  }

  @Override
  public synchronized int size() {
    return values.size();
  }
}
