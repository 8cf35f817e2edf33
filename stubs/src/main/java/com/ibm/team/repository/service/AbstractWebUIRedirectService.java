/*
 * Stand-in for the repository server's base of web UI redirects (host code that can't be had):
 * the server asks it where an item's page is.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractWebUIRedirectService extends AbstractService {

    public abstract boolean hasWebUI(Location location);

    public abstract String getWebUIURI(Location location) throws TeamRepositoryException;
}
