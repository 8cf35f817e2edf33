package com.ibm.team.process.internal.service.rest;

/**
 * Methods to pull links to other services.
 *
 */
public interface IServiceContext {

    /**
     * Lets a resource find another service and the repository's base URL.
     */
    public <T> T getPeerService(Class<T> serviceInterface);

    public String getTeamRepositoryURL();
}
