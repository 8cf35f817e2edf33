/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class JfsHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public JfsHttpException() {
        super((String) null);
    }

    public JfsHttpException(String message) {
        super(message);
    }

    public JfsHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
