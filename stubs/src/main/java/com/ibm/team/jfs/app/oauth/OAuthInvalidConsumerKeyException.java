/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

public class OAuthInvalidConsumerKeyException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidConsumerKeyException() {
        super((String) null);
    }

    public OAuthInvalidConsumerKeyException(String message) {
        super(message);
    }

    public OAuthInvalidConsumerKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
