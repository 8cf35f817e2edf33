/*
 * Stand-in for the SCM server's IScmRestService (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

/** The SCM server's REST calls on change sets. */
public interface IScmRestService extends ITeamRestService {

    class ParmsGetChangeSet implements IParameterWrapper {
        public String workspaceItemId;
        public String changeSetItemId;
    }

    ChangeSetDTO getChangeSet(ParmsGetChangeSet parms) throws TeamRepositoryException;
}
