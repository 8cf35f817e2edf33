/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public StaleDataException() {
        super((String) null);
    }

    public StaleDataException(String message) {
        super(message);
    }

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
