// Stand-in for the host framework: a factory registered in an extended plug-in.
package com.quartetfs.fwk.types;

/** Creates instances of a registered class. */
public interface IFactoryValue<T> {

  /** A new instance, built by the constructor that accepts the arguments. */
  T create(Object... args);
}
