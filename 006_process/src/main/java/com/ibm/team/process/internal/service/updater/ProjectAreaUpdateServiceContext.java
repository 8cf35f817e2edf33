/*
 * Bundles the repository item, process, license, content and query services with the authenticated
 * contributor given at construction, and hands each back unchanged through its getter, so update
 * code can reach all of them through one object. No field is reassigned after the constructor
 * runs.
 */
package com.ibm.team.process.internal.service.updater;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ProjectAreaUpdateServiceContext implements
		IProjectAreaUpdateServiceContext {

	private IRepositoryItemService fRepositoryItemService;
	private IProcessServerService fProcessService;
	private ILicenseService fLicenseService;
	private IContentService fContentService;
	private IContributor fContributor;
	private IQueryService fQueryService;

	
	/**
	 * No argument is checked here; a null passed in is returned as it is by the matching getter.
	 */
	public ProjectAreaUpdateServiceContext(
			IRepositoryItemService repositoryItemService,
			IProcessServerService processService,
			ILicenseService licenseService, 
			IContentService contentService,
			IContributor contributor,
			IQueryService queryService) {
		
		fRepositoryItemService = repositoryItemService;
		fProcessService = processService;
		fLicenseService = licenseService;
		fContentService = contentService;
		fContributor = contributor;
		fQueryService = queryService;
	}

	/**
	 * Returns the contributor passed to the constructor, whatever session later calls it.
	 */
	public IContributor getAuthenticatedContributor() {
		return fContributor;
	}

	public IContentService getContentService() {
		return fContentService;
	}

	public ILicenseService getLicenseService() {
		return fLicenseService;
	}

	public IProcessServerService getProcessService() {
		return fProcessService;
	}

	public IRepositoryItemService getRepositoryItemService() {
		return fRepositoryItemService;
	}

	public IQueryService getQueryService() {
		return fQueryService;
	}

}
