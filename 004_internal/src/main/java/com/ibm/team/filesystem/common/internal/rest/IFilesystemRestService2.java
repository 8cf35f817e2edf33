/*
 * Declares the web client's file-system calls. Each takes one parameter wrapper whose public
 * fields carry the request, and each can fail with TeamRepositoryException. The change-set and
 * check-in history calls reuse parameter classes from IScmRestService2; the others declare their
 * own below.
 */
package com.ibm.team.filesystem.common.internal.rest;

import com.ibm.team.filesystem.common.internal.rest2.dto.CheckInStatePlusDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.InitTestDTO;

/** The file-system REST calls of the web client: blame, change sets with their file changes, check-in history, committing to a stream, delivery, and a test set-up. */
public interface IFilesystemRestService2 extends ITeamRestService {

    /**
     * Has the same fields as the blame parameters of the other file-system services, kept as a
     * separate class of this interface.
     */
    class ParmsGetBlame implements IParameterWrapper {
        public String fileItemId;
        public String fileStateId;
        public String changeSetItemId;
        public String workspaceItemId;
        public String componentItemId;
        public String baselineItemId;
    }

    /** One entry per versionable in each array (or an empty array): what to do with it and its new attributes. */
    class ParmsCreateChangeSetForStream implements IParameterWrapper {
        public String streamId;
        public String componentId;
        public String changeSetComment;
        /**
         * Index i of each non-empty array refers to the same versionable. Adding or removing an
         * entry therefore means doing it in every non-empty array at the same position.
         */
        public String[] instruction;
        public String[] versionableItemId;
        public String[] versionableItemType;
        public String[] versionableNamespace;
        public String[] parentId;
        public String[] nameInParent;
        public String[] contentHashId;
        public String[] contentType;
        public String[] encoding;
        /**
         * Delimiter codes and counts are ints, and lengths and timestamps are longs; as primitive
         * arrays, no entry can be left null.
         */
        public int[] delimiter;
        public int[] delimiterCount;
        public long[] contentLength;
        public long[] timestamp;
        public boolean[] isExecutable;
        public String[] previousOwnerItemId;
        public String[] previousOwnerStateId;
    }

    class ParmsDeliver implements IParameterWrapper {
        public String streamId;
        public String[] changeSetIds;
        /**
         * Defaults to false when not set.
         */
        public boolean unlockAllAffectedItems;
    }

    /**
     * Unset fields default to null strings, and deleteFileContent to false.
     */
    class ParmsInitTest implements IParameterWrapper {
        public String projectAreaItemId;
        public String folderName;
        public String fileName;
        public String fileOwnerId;
        public boolean deleteFileContent;
    }

    String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException;

    String postCreateChangeSetForStream(ParmsCreateChangeSetForStream parms) throws TeamRepositoryException;

    ChangeSetPlusDTO getChangeSetPlus(IScmRestService2.ParmsGetChangeSetPlus parms) throws TeamRepositoryException;

    InitTestDTO getInternalInitTest(ParmsInitTest parms) throws TeamRepositoryException;

    /**
     * Returns nothing, so failure shows only as the thrown TeamRepositoryException.
     */
    void postDeliver(ParmsDeliver parms) throws TeamRepositoryException;

    CheckInStatePlusDTO[] getChangeSetCheckinHistory(IScmRestService2.ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException;
}
