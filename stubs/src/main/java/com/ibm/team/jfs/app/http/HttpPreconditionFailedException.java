/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpPreconditionFailedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpPreconditionFailedException() {
        super((String) null);
    }

    public HttpPreconditionFailedException(String message) {
        super(message);
    }

    public HttpPreconditionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
