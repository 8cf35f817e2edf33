/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.sdk.common;

public class ResourceGoneException extends JfsException {

    private static final long serialVersionUID = 1L;

    public ResourceGoneException() {
        super((String) null);
    }

    public ResourceGoneException(String message) {
        super(message);
    }

    public ResourceGoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
