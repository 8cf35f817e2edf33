package com.ibm.team.process.service.updater;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Services needed by the owner implementation of AbstractProjectAreaUpdater, AbstractProjectAreaUpdateHelper classes or by the client side business process information class.
 *
 */
public interface IProjectAreaUpdateServiceContext {
	
	/**
	 * Returns the IProcessServerService instance. 
	 */
	IProcessServerService getProcessService();
	
	/**
	 * Returns the IRepositoryItemService instance. 
	 */
	IRepositoryItemService getRepositoryItemService();
	
    /**
	 * Returns the IContentService instance. 
	 */
	IContentService getContentService();
	
	/**
	 * Returns the ILicenseService instance.
	 */
	ILicenseService getLicenseService();
	
    /**
	 * Returns the authenticated contributor instance.
	 */
	IContributor getAuthenticatedContributor();
	
	/**
	 * Returns the IQueryService instance. 
	 */
	IQueryService getQueryService();
}
