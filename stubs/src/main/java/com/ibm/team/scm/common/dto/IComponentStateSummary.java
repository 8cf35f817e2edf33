/*
 * Stand-in for the SCM server's IComponentStateSummary (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;

/** A component of a workspace with the time its configuration was last changed. */
public interface IComponentStateSummary {

    IComponentHandle getComponent();
    ISyncTime getConfigurationTime();
}
