// Stand-in for the host framework: the host's data manager, handed to the database APIs.
package io.vallarel;

/** The host's data manager; the plug-in only passes it on. */
public class DataManager {}
