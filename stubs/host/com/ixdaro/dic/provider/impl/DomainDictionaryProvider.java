// Stand-in for the host framework: gives every field its own dictionary.
package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.qfs.dic.IWritableDictionary;
import com.qfs.dic.impl.MapDictionary;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives each field of each table one dictionary, created on first use. */
public class DomainDictionaryProvider implements IDomainDictionaryProvider {

  private final Map<List<String>, IWritableDictionary<Object>> dictionaries =
      new ConcurrentHashMap<>();

  @Override
  public IWritableDictionary<Object> getDictionary(final String tableName, final String fieldName) {
    return dictionaries.computeIfAbsent(List.of(tableName, fieldName), k -> new MapDictionary<>());
  }
}
