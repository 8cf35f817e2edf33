/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.sdk.common;

public class JfsException extends Exception {

    private static final long serialVersionUID = 1L;

    public JfsException() {
        super((String) null);
    }

    public JfsException(String message) {
        super(message);
    }

    public JfsException(String message, Throwable cause) {
        super(message, cause);
    }
}
