// Stand-in for the host framework: the dictionaries of the fields of a record format.
package com.qfs.store.record.impl;

import com.qfs.dic.IWritableDictionary;

/** Gives the dictionary of each field of a record format. */
public interface IDictionaryProvider {

  /** The dictionary of the field, or null when its values are not dictionarized. */
  IWritableDictionary<Object> getDictionary(int fieldIndex);
}
