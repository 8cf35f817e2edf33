/*
 * Stand-in for the SCM server's ChangeSetProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A change set resource, with the workspace or baseline it is read in (may be null). */
public class ChangeSetProxy extends JazzProxy {

    private final IContextHandle contextHandle;
    private final IWorkspace ws;
    private final IComponent component;

    public ChangeSetProxy(IChangeSet changeSet, IContextHandle contextHandle, IWorkspace ws, IComponent component) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.CHANGE_SET, changeSet, null);
        this.contextHandle = contextHandle;
        this.ws = ws;
        this.component = component;
    }

    public IChangeSet getChangeSet() {
        return (IChangeSet) getItem();
    }

    public IContextHandle getContextHandle() {
        return contextHandle;
    }

    public IWorkspace getWs() {
        return ws;
    }

    public IComponent getComponent() {
        return component;
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        return contextHandle == null ? pathHelper.computeUriPath(new IItemHandle[] { getChangeSet() })
                : pathHelper.computeUriPath(new IItemHandle[] { contextHandle, getChangeSet() });
    }

    protected void addOwnProperties(PropertyResult result) {
        super.addOwnProperties(result);
        addResult(result, PropertyName.DC_NAME, getChangeSet().getComment());
        addResult(result, PropertyName.JAZZ_SCM_COMPONENT_ID, getChangeSet().getComponent().getItemId().getUuidValue());
    }
}
