/*
 * Stand-in for the repository server's service base class (host code that can't be had): finds
 * peer services in the service registry and tells who is calling and under which URL.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractService {

    private final Log log = LogFactory.getLog(getClass());

    /** Called by the host once the service is registered. */
    protected void activate() {
    }

    protected void deactivate() {
    }

    public <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    public Log getLog() {
        return log;
    }

    /** The user the current request runs as. */
    public IContributorHandle getAuthenticatedContributor() {
        return TeamServiceContext.getCurrent().getContributor();
    }

    /** The repository's public URL, from the server setting "com.ibm.team.repository.server.webapp.url". */
    public String getPublicRepositoryURL() {
        return getService(IServerDescriptionService.class).getPublicUriRoot();
    }

    /** The URL under which this server reaches itself. */
    protected String getLocalServerURL() {
        return getPublicRepositoryURL();
    }

    public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
        return getService(ITransactionService.class).runInTransaction(readOnly, runnable);
    }
}
