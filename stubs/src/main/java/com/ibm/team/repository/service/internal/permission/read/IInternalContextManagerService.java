/*
 * Stand-in for the repository server's read-access contexts (host code that can't be had): a
 * context lists the users (directly or through nested contexts) who may read the items in it.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IInternalContextManagerService {

    /** A new context holding the members; returns its id. */
    UUID createContextWithMembers(ContextMember[] members) throws TeamRepositoryException;

    void removeContext(UUID contextId) throws TeamRepositoryException;

    /** The direct members (nested contexts' members too when expand). */
    ContextMember[] getContextMembers(UUID contextId, boolean expand) throws TeamRepositoryException;

    void addMembersToContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException;

    void removeMembersFromContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException;

    void addUserToContext(IContributorHandle user, UUID contextId) throws TeamRepositoryException;

    void addUsersToContext(IContributorHandle[] users, UUID contextId) throws TeamRepositoryException;

    void removeUsersFromContext(IContributorHandle[] users, UUID contextId) throws TeamRepositoryException;

    /** A public context lets every user read. */
    void setPublic(UUID contextId, boolean isPublic) throws TeamRepositoryException;

    /** Requests under the URL path read in the context. */
    void addContextURLMapping(String urlPath, UUID contextId) throws TeamRepositoryException;
}
