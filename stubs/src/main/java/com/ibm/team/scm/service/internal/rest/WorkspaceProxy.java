/*
 * Stand-in for the SCM server's WorkspaceProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A workspace or stream resource. */
public class WorkspaceProxy extends JazzProxy {

    public WorkspaceProxy(IWorkspace workspace) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.WORKSPACE, workspace, null);
    }

    public IWorkspace getWs() {
        return (IWorkspace) getItem();
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        return pathHelper.computeUriPath(new IItemHandle[] { getWs() });
    }

    protected void addOwnProperties(PropertyResult result) {
        super.addOwnProperties(result);
        addResult(result, PropertyName.DC_NAME, getWs().getName());
    }
}
