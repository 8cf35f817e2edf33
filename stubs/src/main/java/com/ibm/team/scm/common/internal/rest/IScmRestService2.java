/*
 * Stand-in for the SCM server's IScmRestService2 (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;

/** The SCM server's REST calls of the web client: change sets, check-in histories, versionables by id or path, and the property lookups of the resource proxies. */
public interface IScmRestService2 extends ITeamRestService {

    class ParmsGetChangeSetPlus implements IParameterWrapper {
        /** workspace or baseline id, "/", change set id; or the change set id alone */
        public String changeSetPath;
        public String[] knownTextContentTypePrefixes;
        public String[] knownTextContentTypeStrings;
        public Integer maxChanges;
    }

    class ParmsGetChangeSetCheckinHistory implements IParameterWrapper {
        public String changeSetItemId;
        public String versionableItemId;
    }

    /** A change set's DTO, with the change set and the workspace or baseline it was read in. */
    class ChangeSetPlusDTOAndChangeSet {
        public ChangeSetPlusDTO changeSetPlusDTO;
        public IChangeSet changeSet;
        public IContextHandle contextHandle;
    }

    /** What the file-system layer adds to the SCM resources: their further properties and URLs. */
    interface ProxyPropertyHelper {
        /** The value of the named property of the resource (null name: the resource's default set), or null. */
        Object getThisProperty(IJazzProxy proxy, PropertyName name, PropertyRequest request) throws TeamRepositoryException;

        PropertyResult getDefaultProperties(IJazzProxy proxy, PropertyRequest request) throws TeamRepositoryException;

        String getUrlString(IJazzProxy proxy) throws TeamRepositoryException;
    }

    /** The resource at the URL path below the service, or null. */
    IJazzProxy lookup(String path) throws TeamRepositoryException;

    PropertyResult getProperties(IJazzProxy proxy, PropertyRequest request, ProxyPropertyHelper helper) throws TeamRepositoryException;

    /** The properties of both resources, under "left" and "right", and the names whose values differ, under "differences". */
    PropertyResult compare(IJazzProxy left, IJazzProxy right, PropertyRequest request, ProxyPropertyHelper helper) throws TeamRepositoryException;

    ChangeSetPlusDTOAndChangeSet getChangeSetPlus(ParmsGetChangeSetPlus parms) throws TeamRepositoryException;

    CheckInStateDTO[] getChangeSetCheckinHistory(ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException;

    /** The state of the item in the workspace's component (stateId null), or the given state. */
    IVersionable getVersionableById(String workspaceItemId, String componentItemId, IItemType itemType, String itemId, String stateId)
            throws TeamRepositoryException;

    /** The item at the path (names separated by "/") in the workspace's component. */
    IVersionable getVersionableByPath(String workspaceItemId, String componentItemId, String path) throws TeamRepositoryException;
}
