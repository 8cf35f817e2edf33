/*
 * Stand-in for the repository server's HTTP failure of a call to another server (host code that
 * can't be had). Unchecked: callers catch it around calls that do not declare it.
 */
package com.ibm.team.jfs.app.http;

public class JfsHttpException extends RuntimeException {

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
