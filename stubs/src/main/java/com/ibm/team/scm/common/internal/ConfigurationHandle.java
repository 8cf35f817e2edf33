/*
 * Stand-in for the SCM server's ConfigurationHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/** Names a configuration: a component as a workspace holds it, or a baseline. */
public class ConfigurationHandle {

    private final IContextHandle context;
    private final IComponentHandle component;

    public ConfigurationHandle(IContextHandle context, IComponentHandle component) {
        this.context = context;
        this.component = component;
    }

    public IContextHandle getContext() {
        return context;
    }

    public IComponentHandle getComponent() {
        return component;
    }
}
