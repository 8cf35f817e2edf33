/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class QueryExpiredException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public QueryExpiredException() {
        super((String) null);
    }

    public QueryExpiredException(String message) {
        super(message);
    }

    public QueryExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
