/*
 * Stand-in for the SCM server's ComponentProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

/** A component resource. */
public class ComponentProxy extends JazzProxy {

    public ComponentProxy(IComponent component, JazzProxy context) {
        super(ScmUrlPathParserStateTransitionMap.ScmParserStateKind.COMPONENT, component, context);
    }

    public IComponent getComponent() {
        return (IComponent) getItem();
    }

    public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) {
        return pathHelper.computeUriPath(new IItemHandle[] { getComponent() });
    }

    protected void addOwnProperties(PropertyResult result) {
        super.addOwnProperties(result);
        addResult(result, PropertyName.DC_NAME, getComponent().getName());
    }
}
