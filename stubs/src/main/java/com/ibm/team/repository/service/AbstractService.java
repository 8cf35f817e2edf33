/*
 * Stand-in for the repository server's service base class (host code that can't be had): finds
 * peer services in the service registry and tells who is calling and under which URL.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.TransactionService;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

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

    /** The repository URL as the current request reached it, e.g. http://localhost:9443/jazz/. */
    public String getRequestRepositoryURL() {
        HttpServletRequest request = TeamServiceContext.getCurrent().getHttpServletRequest();
        if (request == null) {
            return getPublicRepositoryURL();
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
    }

    /** The locales the current request asks for, most wanted first. */
    protected Enumeration<Locale> getClientLocales() {
        return ClientMessages.getLocales();
    }

    /**
     * IllegalStateException unless the calling thread's transaction state is one the flags allow:
     * NO_TRANSACTION, READ_ONLY_TRANSACTION, READ_WRITE_TRANSACTION.
     */
    protected void checkValidTransaction(int allowed) {
        int current = TransactionService.getCurrentState();
        if ((allowed & current) == 0) {
            throw new IllegalStateException("The call is not allowed in transaction state " + current);
        }
    }

    public static final int NO_TRANSACTION = 1;
    public static final int READ_ONLY_TRANSACTION = 2;
    public static final int READ_WRITE_TRANSACTION = 4;

    /**
     * The service's configuration property: the server setting "<service class>.<name>", else
     * "<name>"; null when neither is set.
     */
    protected String getStringConfigProperty(String name) {
        String value = System.getProperty(getClass().getName() + "." + name);
        return value != null ? value : System.getProperty(name);
    }

    protected Integer getIntegerConfigProperty(String name) {
        String value = getStringConfigProperty(name);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    protected Boolean getBooleanConfigProperty(String name) {
        String value = getStringConfigProperty(name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /** The URL under which this server reaches itself. */
    protected String getLocalServerURL() {
        return getPublicRepositoryURL();
    }

    public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
        return getService(ITransactionService.class).runInTransaction(readOnly, runnable);
    }
}
