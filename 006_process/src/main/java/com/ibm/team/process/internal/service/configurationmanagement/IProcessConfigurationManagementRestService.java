package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * An interface for an ITeamRawRestService to be used within
 * the JFS framework. This interface handles the "Configuration
 * Management adoption" REST service, for enabling (adopting)
 * Configuration Management within a Process Area.
 * 
 */
public interface IProcessConfigurationManagementRestService extends ITeamRestService {
	
}
