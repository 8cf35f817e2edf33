package com.ibm.team.process.service;

import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.apache.commons.logging.Log;

/**
 * Context object which allows ServerProcess related interfaces to get references to common
 * object interfaces that they may require in order to accomplish their implementation.
 * 
 * Supports : IRepositoryItemService, IContentService, ILicenseService, IContributor, Log
 *
 */
public interface IServerProcessContext {

	/**
	 * Get the process service instance which created this context object.
	 */
	public IProcessServerService getProcessService();
	
	/**
	 * Get the initialized repository item service to use for supported ITeamRepositoryService(s).
	 */
	public IRepositoryItemService getRepositoryItemService();

	/**
	 * Get the initialized content service.
	 */
	public IContentService getContentService();

	/**
	 * Get the initialized license service.
	 */
	public ILicenseService getLicenseService();

	/**
	 * Get the authenticated contributor for the current operation execution.
	 */
	public IContributor getAuthenticatedContributor();

	/**
	 * Get the log for the current service.
	 */
	public Log getLog();
	
	/**
	 * Get an initialized service context to use when attempting to execute configured REST APIs.
	 */
	public IServiceContext getServiceContext();
	
}
