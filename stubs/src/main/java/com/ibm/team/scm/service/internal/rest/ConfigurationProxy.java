/*
 * Stand-in for the SCM server's ConfigurationProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A component as a workspace or a snapshot holds it. */
public class ConfigurationProxy extends JazzProxy {

    private final WorkspaceProxy workspaceProxy;
    private final SnapshotProxy snapshotProxy;
    private final ComponentProxy componentProxy;

    public ConfigurationProxy(WorkspaceProxy workspaceProxy, SnapshotProxy snapshotProxy, ComponentProxy componentProxy) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.CONFIGURATION, componentProxy.getComponent(),
                workspaceProxy != null ? workspaceProxy : snapshotProxy);
        this.workspaceProxy = workspaceProxy;
        this.snapshotProxy = snapshotProxy;
        this.componentProxy = componentProxy;
    }

    public WorkspaceProxy getWorkspaceProxy() {
        return workspaceProxy;
    }

    public SnapshotProxy getSnapshotProxy() {
        return snapshotProxy;
    }

    public ComponentProxy getComponentProxy() {
        return componentProxy;
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        IItemHandle owner = workspaceProxy != null ? workspaceProxy.getWs() : snapshotProxy.getBaselineSet();
        return pathHelper.computeUriPath(new IItemHandle[] { owner, componentProxy.getComponent() });
    }
}
