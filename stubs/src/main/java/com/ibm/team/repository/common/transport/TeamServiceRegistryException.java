/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamServiceRegistryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public TeamServiceRegistryException() {
        super((String) null);
    }

    public TeamServiceRegistryException(String message) {
        super(message);
    }

    public TeamServiceRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
