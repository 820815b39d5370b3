// Stand-in for the host framework: a value registered in an extended plug-in.
package com.quartetfs.fwk.types;

import java.io.Serializable;

/** A value of an extended plug-in, known by its type key. */
public interface IExtendedPluginValue extends Serializable {

  /** The key the value is registered under. */
  String getType();
}
