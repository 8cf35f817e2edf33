/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.http;

public class HttpNotFoundException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpNotFoundException() {
        super((String) null);
    }

    public HttpNotFoundException(String message) {
        super(message);
    }

    public HttpNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
