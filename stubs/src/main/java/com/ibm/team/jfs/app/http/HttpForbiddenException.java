/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpForbiddenException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpForbiddenException() {
        super((String) null);
    }

    public HttpForbiddenException(String message) {
        super(message);
    }

    public HttpForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
