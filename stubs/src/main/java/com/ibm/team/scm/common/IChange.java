/*
 * Stand-in for the SCM server's IChange (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.List;

/** One versionable's change inside a change set: its state before, after, and merged in. */
public interface IChange {

    int NONE = 0;
    int ADD = 1;
    int MODIFY = 2;
    int RENAME = 4;
    int REPARENT = 8;
    int DELETE = 16;

    IVersionableHandle item();

    IVersionableHandle beforeState();

    IVersionableHandle afterState();

    List<IVersionableHandle> mergeStates();

    int kind();
}
