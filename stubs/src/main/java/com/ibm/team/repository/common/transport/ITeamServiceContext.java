/*
 * Stand-in for the repository server's context of the running request (host code that can't be had).
 */
package com.ibm.team.repository.common.transport;

public interface ITeamServiceContext {

    boolean isUserInRole(String role);
}
