// Stand-in for the host framework: an epoch (version number) of the data.
package com.qfs.multiversion;

/** An epoch of the data, identified by its id. */
@FunctionalInterface
public interface IEpoch {

  long getId();
}
