/*
 * Stand-in for the repository server's licence administration (host code that can't be had). No
 * licence server can be had, so no server licence is ever installed.
 */
package com.ibm.team.repository.common;

public interface ILicenseAdminService {

    /** The installed server licence; TeamRepositoryException when there is none. */
    IServerLicenseType getServerLicenseType() throws TeamRepositoryException;
}
