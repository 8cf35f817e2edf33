/*
 * Stand-in for the repository server's registry of friend applications (host code that can't be had).
 */
package com.ibm.team.repository.service.jts.auth;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IApplicationContextService {

    /** This server's application id. */
    String getApplicationId() throws TeamRepositoryException;

    boolean isRegisteredApplication(String applicationId) throws TeamRepositoryException;
}
