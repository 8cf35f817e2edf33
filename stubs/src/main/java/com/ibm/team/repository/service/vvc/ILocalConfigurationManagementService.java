/*
 * Stand-in for the repository server's configuration management service (host code that can't be had).
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;

public interface ILocalConfigurationManagementService {

    /** The security context (a process area's item id) the configuration is bound to, or null. */
    UUID getActiveSecurityContext(String configurationUri) throws TeamRepositoryException;

    void setSecurityContext(String configurationUri, UUID processAreaId) throws TeamRepositoryException;

    /** The streams bound to the process area in the context. */
    Collection<String> findStreamsForProcessArea(UUID processAreaId, UUID contextId) throws TeamRepositoryException;
}
