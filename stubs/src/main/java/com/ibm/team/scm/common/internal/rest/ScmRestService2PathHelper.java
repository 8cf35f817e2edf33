/*
 * Stand-in for the SCM server's ScmRestService2PathHelper (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import java.util.HashMap;
import java.util.Map;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** Builds the URL paths of SCM resources: "<kind>/<id>" steps, e.g. "workspace/<id>/component/<id>/versionable/<id>". */
public class ScmRestService2PathHelper {

    private final Map<IItemType, String> mapping = new HashMap<>();

    /** The additional mapping gives item types their own path step instead of their type name. */
    public ScmRestService2PathHelper(Map<IItemType, String> additionalMapping) {
        mapping.putAll(additionalMapping);
    }

    private String step(IItemHandle handle) {
        String s = mapping.get(handle.getItemType());
        if (s == null) {
            s = handle.getItemType().getName().toLowerCase() + '/';
        }
        return s + handle.getItemId().getUuidValue();
    }

    /** The steps of the items, in order. */
    public String computeUriPath(IItemHandle[] items) {
        StringBuilder sb = new StringBuilder();
        for (IItemHandle h : items) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(step(h));
        }
        return sb.toString();
    }

    public String computeChangeSetUriPath(IContextHandle context, IChangeSet changeSet, IVersionableHandle versionable) {
        return context == null ? computeUriPath(new IItemHandle[] { changeSet, versionable })
                : computeUriPath(new IItemHandle[] { context, changeSet, versionable });
    }

    public String computeVersionableUriPath(IItemHandle componentOrBaseline, IVersionableHandle versionable) {
        return computeUriPath(new IItemHandle[] { componentOrBaseline, versionable });
    }

    public String computeVersionableUriPath(IItemHandle workspaceOrSnapshot, IItemHandle component, IVersionableHandle versionable) {
        return computeUriPath(new IItemHandle[] { workspaceOrSnapshot, component, versionable });
    }
}
