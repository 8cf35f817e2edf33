/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpUnauthorizedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpUnauthorizedException() {
        super((String) null);
    }

    public HttpUnauthorizedException(String message) {
        super(message);
    }

    public HttpUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
