/*
 * Declares the service's two calls, each taking a parameter wrapper and able to fail with
 * TeamRepositoryException. The change-set call reuses the parameter class of IScmRestService,
 * while blame has its own.
 */
package com.ibm.team.filesystem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

/** The file-system REST calls: a change set with its file changes, and blame. */
public interface IFilesystemRestService extends ITeamRestService {

    /**
     * Each field is an item id as a string; any field left unset is null.
     */
    class ParmsGetBlame implements IParameterWrapper {
        public String fileItemId;
        public String fileStateId;
        public String changeSetItemId;
        public String workspaceItemId;
        public String componentItemId;
        public String baselineItemId;
    }

    ChangeSetDTO getChangeSet(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException;

    String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException;
}
