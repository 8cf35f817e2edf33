/*
 * Stand-in for the repository server's base of server-rename handlers (host code that can't be
 * had): when the server's URLs change, each handler gets the old-to-new URL map.
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.Map;

public abstract class AbstractServerRenameHandler extends AbstractService {

    public abstract void handleRenameEvent(Map<String, String> urlChanges) throws TeamRepositoryException;

    /** Per service class, the server settings to change for the rename; none by default. */
    public Map<Class, Map<String, String>> getTeamServerPropertiesConfigurationFileChanges(Map<String, String> urlChanges) throws TeamRepositoryException {
        return null;
    }
}
