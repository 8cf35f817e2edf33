/*
 * Stand-in for the repository server's user handle (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {
}
