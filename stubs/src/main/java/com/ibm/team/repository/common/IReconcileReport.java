/*
 * Stand-in for the repository server's report of a stale save (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IReconcileReport {

    IAuditable getBase();

    IAuditable getIncoming();

    IAuditable getOutgoing();

    IAuditable getMergeResult();
}
