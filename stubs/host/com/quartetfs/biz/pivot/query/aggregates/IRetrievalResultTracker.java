// Stand-in for the host framework: tracks the size of retrieved aggregate results.
package com.quartetfs.biz.pivot.query.aggregates;

/** Tracks the results retrieved by a query (the plug-in only passes it on). */
public interface IRetrievalResultTracker {}
