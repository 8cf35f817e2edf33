/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

public class OAuthInvalidSignatureException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidSignatureException() {
        super((String) null);
    }

    public OAuthInvalidSignatureException(String message) {
        super(message);
    }

    public OAuthInvalidSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
