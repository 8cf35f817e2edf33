/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpGoneException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpGoneException() {
        super((String) null);
    }

    public HttpGoneException(String message) {
        super(message);
    }

    public HttpGoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
