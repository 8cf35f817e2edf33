/*
 * Stand-in for the SCM server's ComponentStateSummary (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;

public class ComponentStateSummary implements IComponentStateSummary {

    private IComponentHandle component;
    private ISyncTime configurationTime;

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public ISyncTime getConfigurationTime() {
        return configurationTime;
    }

    public void setConfigurationTime(ISyncTime configurationTime) {
        this.configurationTime = configurationTime;
    }
}
