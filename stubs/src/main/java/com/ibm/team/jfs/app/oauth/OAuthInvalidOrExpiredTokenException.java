/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

public class OAuthInvalidOrExpiredTokenException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidOrExpiredTokenException() {
        super((String) null);
    }

    public OAuthInvalidOrExpiredTokenException(String message) {
        super(message);
    }

    public OAuthInvalidOrExpiredTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
