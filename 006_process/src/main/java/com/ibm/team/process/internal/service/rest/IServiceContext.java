/*
 * Gives a REST service access to its peer services, the team repository URL, a shared log, and
 * transactional execution.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

import org.apache.commons.logging.Log;

/**
 * Methods to pull links to other services.
 *
 */
public interface IServiceContext {

    /**
     * The type parameter ties the returned object's static type to the interface class passed in.
     */
    public <T> T getPeerService(Class<T> serviceInterface);

    public String getTeamRepositoryURL();

    public Log getLog();

    /**
     * The readOnly flag and runnable go together into one transaction; failures surface as
     * TeamRepositoryException.
     */
    public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException;
}
