/*
 * Stand-in for the repository server's per-project configuration management switch (host code
 * that can't be had).
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IInternalConfigurationManagementService {

    void enableConfigurationManagementForProjectArea(IItemHandle projectArea) throws TeamRepositoryException;

    boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectArea) throws TeamRepositoryException;
}
