/*
 * Stand-in for the repository server's REST service marker (host code that can't be had): an
 * interface that extends it is served over HTTP; a GET of .../<name> calls get<Name>(parameters),
 * a POST calls post<Name>(parameters).
 */
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
