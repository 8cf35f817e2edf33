/*
 * Stand-in for the SCM server's VersionableProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import java.util.Map;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A versionable state resource, reached through a configuration, baseline, component or change set; a folder knows its children. */
public class VersionableProxy extends JazzProxy {

    private final Map<String, IVersionableHandle> childMap;

    public VersionableProxy(JazzProxy context, IVersionable versionable, Map<String, IVersionableHandle> childMap) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.VERSIONABLE, versionable, context);
        this.childMap = childMap;
    }

    public IVersionable getVersionable() {
        return (IVersionable) getItem();
    }

    /** The folder's entries by name; empty for files and links. */
    public Map<String, IVersionableHandle> getChildMap() {
        return childMap;
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
        return getContext().getServiceRelativeUri(pathHelper) + '/' + pathHelper.computeUriPath(new IItemHandle[] { getVersionable() });
    }

    protected void addOwnProperties(PropertyResult result) {
        super.addOwnProperties(result);
        addResult(result, PropertyName.DC_NAME, getVersionable().getName());
    }
}
