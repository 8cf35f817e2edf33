/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.sdk.common;

public class ResourceNotFoundException extends JfsException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException() {
        super((String) null);
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
