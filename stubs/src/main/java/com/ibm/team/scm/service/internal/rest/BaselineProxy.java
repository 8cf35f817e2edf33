/*
 * Stand-in for the SCM server's BaselineProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A baseline resource. */
public class BaselineProxy extends JazzProxy {

    public BaselineProxy(IBaseline baseline) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.BASELINE, baseline, null);
    }

    public IBaseline getBaseline() {
        return (IBaseline) getItem();
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        return pathHelper.computeUriPath(new IItemHandle[] { getBaseline() });
    }

    protected void addOwnProperties(PropertyResult result) {
        super.addOwnProperties(result);
        addResult(result, PropertyName.DC_NAME, getBaseline().getName());
    }
}
