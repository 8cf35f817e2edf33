/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpInternalServerErrorException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException() {
        super((String) null);
    }

    public HttpInternalServerErrorException(String message) {
        super(message);
    }

    public HttpInternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
