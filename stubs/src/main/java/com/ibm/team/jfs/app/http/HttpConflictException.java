/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpConflictException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpConflictException() {
        super((String) null);
    }

    public HttpConflictException(String message) {
        super(message);
    }

    public HttpConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
