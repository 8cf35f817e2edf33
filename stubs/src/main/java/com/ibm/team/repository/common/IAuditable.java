/*
 * Stand-in for the repository server's item with a state history (host code that can't be had).
 */
package com.ibm.team.repository.common;


public interface IAuditable extends IItem, IAuditableHandle {

    /** The state this one was saved over, null for the first state. */
    IAuditableHandle getPredecessorState();

    IContributorHandle getModifiedBy();
}
