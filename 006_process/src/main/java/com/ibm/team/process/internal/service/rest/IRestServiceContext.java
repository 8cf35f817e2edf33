package com.ibm.team.process.internal.service.rest;

/**
 * Context for REST resources; adds the request-specific repository URL to IServiceContext.
 */
public interface IRestServiceContext extends IServiceContext {
    /**
     * The repository URL for the current request, without a trailing slash;
     * for example, "https://server.example/jazz".
     */
    public String getRequestTeamRepositoryURL();
}
