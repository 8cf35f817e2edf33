/*
 * Stand-in for the SCM server's SnapshotProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A snapshot (baseline set) resource. */
public class SnapshotProxy extends JazzProxy {

    public SnapshotProxy(IItem snapshot) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.SNAPSHOT, snapshot, null);
    }

    public IItem getBaselineSet() {
        return getItem();
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        return pathHelper.computeUriPath(new IItemHandle[] { getItem() });
    }
}
