/*
 * Stand-in for the SCM server's IScmDeltaSource (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

/** The changes an SCM operation makes, offered to the operation's advisors as deltas of several kinds. */
public interface IScmDeltaSource {

    <T> Iterable<T> getDeltas(Class<T> kind);
}
