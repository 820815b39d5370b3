// Stand-in for the host framework: an immutable pair, usable as a map key.
package com.quartetfs.fwk.impl;

/** An immutable pair of values, equal when both values are equal. */
public record Pair<L, R>(L left, R right) {}
