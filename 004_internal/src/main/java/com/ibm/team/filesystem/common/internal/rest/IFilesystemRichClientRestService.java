/*
 * Declares two rich-client calls, each taking a parameter wrapper and able to throw
 * TeamRepositoryException. The blame parameters repeat those of the other file-system services.
 */
package com.ibm.team.filesystem.common.internal.rest;

import com.ibm.team.filesystem.common.internal.rich.rest.dto.ContentStatusDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;

/** The file-system REST calls of the rich client: blame, and whether file contents are still stored. */
public interface IFilesystemRichClientRestService extends ITeamRestService {

    class ParmsGetBlame implements IParameterWrapper {
        public String fileItemId;
        public String fileStateId;
        public String changeSetItemId;
        public String workspaceItemId;
        public String componentItemId;
        public String baselineItemId;
    }

    /**
     * fileItemId[i] and fileItemStateId[i] go together by index, so keep the arrays in step when
     * building a request.
     */
    class ParmsContentStatus implements IParameterWrapper {
        public String[] fileItemId;
        public String[] fileItemStateId;
    }

    String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException;

    ContentStatusDTO[] getContentStatus(ParmsContentStatus parms) throws TeamRepositoryException;
}
