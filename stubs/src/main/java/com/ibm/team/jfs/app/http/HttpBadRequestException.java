/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpBadRequestException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpBadRequestException() {
        super((String) null);
    }

    public HttpBadRequestException(String message) {
        super(message);
    }

    public HttpBadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
