/*
 * Stand-in for the repository server's self description (host code that can't be had).
 */
package com.ibm.team.repository.service;

public interface IServerDescriptionService {

    /** The server's public URL, ending in "/". */
    String getPublicUriRoot();

    /** Whether this server is the team server that the others register with. */
    boolean isThisJazzTeamServer();
}
