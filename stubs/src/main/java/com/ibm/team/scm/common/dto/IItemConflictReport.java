/*
 * Stand-in for the SCM server's IItemConflictReport (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

/** One item in conflict: its state in the common ancestor, in the workspace (selected) and incoming (proposed); null where absent. */
public interface IItemConflictReport extends IItemUpdateReport {

    IVersionableHandle item();

    IVersionableHandle getCommonAncestorState();

    IVersionableHandle getSelectedContributorState();

    IVersionableHandle getProposedContributorState();
}
