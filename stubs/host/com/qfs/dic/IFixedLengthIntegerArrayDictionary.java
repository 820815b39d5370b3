// Stand-in for the host framework: a dictionary of int arrays of one length.
package com.qfs.dic;

/** Gives each distinct int array (of a fixed length) a position. */
public interface IFixedLengthIntegerArrayDictionary {

  /** The position of the array, with flag bits telling whether the array was added by the call. */
  long mapWithFlags(int[] key);

  int size();

  int[] read(int position);
}
