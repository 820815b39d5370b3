// Stand-in for the host framework: the settings of vectors emulated from several columns.
package com.ixdaro.database.commons.api.settings;

/** Settings of the auto-vectorizer, which groups {@code name<delimiter><index>} columns. */
public interface IDirectQueryEmulatedVectorSettings {

  boolean useAutoVectorizer();

  String autoVectorizerDelimiter();

  /** Fewest columns that make a vector. */
  int minThresholdForAutoVectorizer();
}
