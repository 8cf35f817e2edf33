/*
 * Stand-in for the SCM server's IChangeDetail (host code that can't be had).
 */
package com.ibm.team.scm.common;

/** One part of a versionable's change in a patch (a move, a content change, ...): its kind, flags and whether it is resolved. */
public interface IChangeDetail {

    int kind();

    int getFlags();

    boolean isResolved();
}
