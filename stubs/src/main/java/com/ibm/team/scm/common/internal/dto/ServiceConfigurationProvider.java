/*
 * Stand-in for the SCM server's ServiceConfigurationProvider (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;

/** Names the configuration a server call reads: a workspace's component, or a baseline. */
public class ServiceConfigurationProvider {

    public static final Factory FACTORY = new Factory();

    private final IContextHandle context;
    private final IComponentHandle component;

    private ServiceConfigurationProvider(IContextHandle context, IComponentHandle component) {
        this.context = context;
        this.component = component;
    }

    public IContextHandle getContext() {
        return context;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public ConfigurationHandle getConfigurationHandle() {
        return new ConfigurationHandle(context, component);
    }

    public static class Factory {

        public ServiceConfigurationProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
            return new ServiceConfigurationProvider(workspace, component);
        }

        public ServiceConfigurationProvider create(IBaselineHandle baseline) {
            return new ServiceConfigurationProvider(baseline, null);
        }
    }
}
