/*
 * Stand-in for the SCM server's ContentHashAlgorithmException (host code that can't be had).
 */
package com.ibm.team.scm.common;

public class ContentHashAlgorithmException extends com.ibm.team.repository.common.TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ContentHashAlgorithmException(String message) {
        super(message);
    }
}
