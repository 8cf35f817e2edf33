/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class RetryableDatabaseException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public RetryableDatabaseException() {
        super((String) null);
    }

    public RetryableDatabaseException(String message) {
        super(message);
    }

    public RetryableDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
