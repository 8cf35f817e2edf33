/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class LicenseNotGrantedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public LicenseNotGrantedException() {
        super((String) null);
    }

    public LicenseNotGrantedException(String message) {
        super(message);
    }

    public LicenseNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }
}
