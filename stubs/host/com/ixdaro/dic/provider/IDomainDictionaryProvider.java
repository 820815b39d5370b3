// Stand-in for the host framework: the dictionaries of the fields of a database.
package com.ixdaro.dic.provider;

import com.qfs.dic.IWritableDictionary;

/** Gives the dictionary shared by every query on a field of a table. */
public interface IDomainDictionaryProvider {

  /** The dictionary of the field, or null when the field has none. */
  IWritableDictionary<Object> getDictionary(String tableName, String fieldName);
}
