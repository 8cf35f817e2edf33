/*
 * Stand-in for the SCM server's ChangeProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import java.util.Map;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** One change of a change set resource, named by its versionable's id; keeps the change infos of its change set once computed. */
public class ChangeProxy extends JazzProxy {

    private final UUID versionableUuid;
    private Map<?, ?> changeInfos;

    public ChangeProxy(ChangeSetProxy context, UUID versionableUuid) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.CHANGE, null, context);
        this.versionableUuid = versionableUuid;
    }

    public UUID getVersionableUuid() {
        return versionableUuid;
    }

    public boolean isSetChangeInfos() {
        return changeInfos != null;
    }

    public Map<?, ?> getChangeInfos() {
        return changeInfos;
    }

    public void setChangeInfos(Map<?, ?> changeInfos) {
        this.changeInfos = changeInfos;
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
        return getContext().getServiceRelativeUri(pathHelper) + "/change/" + versionableUuid.getUuidValue(); //$NON-NLS-1$
    }
}
