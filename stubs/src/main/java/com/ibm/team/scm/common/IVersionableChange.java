/*
 * Stand-in for the SCM server's IVersionableChange (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.List;

/** One versionable's change in a patch, as the list of its change details. */
public interface IVersionableChange {

    IVersionableHandle getVersionable();

    List<IChangeDetail> getChanges();

    /** The detail with that id (its position in the list). */
    IChangeDetail getChangeDetail(int id);
}
