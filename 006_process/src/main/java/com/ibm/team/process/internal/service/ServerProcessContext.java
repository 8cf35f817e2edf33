/*
 * Holds the services and the caller identity for one server-side process operation and hands them
 * out through getters. All references are fixed at construction, so the context returns exactly
 * the objects its creator passed in. Only the log is not held in a field: it is read from the
 * process service on each call.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcessContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.apache.commons.logging.Log;

public class ServerProcessContext implements IServerProcessContext {

    /**
     * Typed as the concrete ProcessService, which getProcessService returns through the
     * IProcessServerService interface and getLog uses for logging.
     */
    private final ProcessService fProcessService;
    private final IRepositoryItemService fItemService;
    private final IContentService fContentService;
    private final IContributor fContributor;
    private final ProcessModelCache fModelCache;
    private final ILicenseService fLicenseService;
    private final IQueryService fQueryService;
    private final IServiceContext fServiceContext;

    public ServerProcessContext(ProcessService processService, IRepositoryItemService repositoryItemService,
            IContentService contentService, ILicenseService licenseService, IContributor contributor, ProcessModelCache modelCache, IQueryService queryService, IServiceContext serviceContext) {
        // Arguments are stored as given, so each getter returns exactly the object passed here,
        // null included.
        fProcessService = processService;
        fItemService = repositoryItemService;
        fContentService = contentService;
        fLicenseService = licenseService;
        fContributor = contributor;
        fModelCache = modelCache;
        fQueryService = queryService;
        fServiceContext = serviceContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IContentService getContentService() {
        return fContentService;
    }

    @Override
    public ILicenseService getLicenseService() {
        return fLicenseService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRepositoryItemService getRepositoryItemService() {
        return fItemService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IProcessServerService getProcessService() {
        return fProcessService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IContributor getAuthenticatedContributor(){
        // The contributor the context was created for, fixed for the whole life of the context.
        return fContributor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Log getLog() {
        // The log is not captured at construction; each call returns whatever the process
        // service's getLog returns at that moment.
        return fProcessService.getLog();
    }

    public ProcessModelCache getModelCache() {
        return fModelCache;
    }

    public IQueryService getQueryService() {
        return fQueryService;
    }

    @Override
    public IServiceContext getServiceContext() { 
        return fServiceContext; 
    }
}
