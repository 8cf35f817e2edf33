/*
 * Stand-in for the SCM server's VersionedContentDeleted (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionedContentDeleted extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public VersionedContentDeleted(String message) {
        super(message);
    }
}
