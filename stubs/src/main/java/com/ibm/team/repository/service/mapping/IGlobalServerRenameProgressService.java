/*
 * Stand-in for the repository server's server-rename state (host code that can't be had).
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IGlobalServerRenameProgressService {

    boolean isApplicationRenameInProgress() throws TeamRepositoryException;
}
