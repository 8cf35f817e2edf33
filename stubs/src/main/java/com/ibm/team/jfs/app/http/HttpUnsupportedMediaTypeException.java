/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpUnsupportedMediaTypeException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpUnsupportedMediaTypeException() {
        super((String) null);
    }

    public HttpUnsupportedMediaTypeException(String message) {
        super(message);
    }

    public HttpUnsupportedMediaTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
