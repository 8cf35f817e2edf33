/*
 * Stand-in for the SCM server's VersionablePermissionDeniedException (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionablePermissionDeniedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public VersionablePermissionDeniedException(String message) {
        super(message);
    }
}
