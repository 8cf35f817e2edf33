/*
 * Stand-in for the repository server's role check (host code that can't be had).
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

public interface IPermissionService {

    /** PermissionDeniedException unless the calling user has the server role. */
    void assertPermission(String role) throws PermissionDeniedException;

    void assertPermissionWithMessage(String role, String message) throws PermissionDeniedException;
}
