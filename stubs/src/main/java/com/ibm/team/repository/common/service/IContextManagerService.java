/*
 * Stand-in for the repository server's read-access context service (host code that can't be had).
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IContextManagerService {

    /** The users the context lets read, those of nested contexts included. */
    IContributorHandle[] fetchMembersInContext(UUID contextId) throws TeamRepositoryException;

    boolean isPubliclyVisible(UUID contextId) throws TeamRepositoryException;

    /** Whether the calling user may read in the context. */
    boolean isUserInContext(UUID contextId) throws TeamRepositoryException;
}
