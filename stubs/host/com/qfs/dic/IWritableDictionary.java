// Stand-in for the host framework: a dictionary that gives each distinct value a position.
package com.qfs.dic;

/** Gives each distinct value (null included) a stable position, 0, 1, 2... in order of arrival. */
public interface IWritableDictionary<K> {

  /** The position of the value, added at the next position when it is new. */
  int map(K value);

  /** The value at the position. */
  K read(int position);

  int size();
}
