/*
 * Stand-in for the SCM server's AbstractScmService (host code that can't be had).
 */
package com.ibm.team.scm.service.internal;

import java.util.Enumeration;
import java.util.Locale;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IScmService;

/** The base of the SCM server's services: its peer services, the licence check, the caller's locales and the service's settings. */
public abstract class AbstractScmService extends AbstractService {

    protected IScmService getScmService() {
        return getService(IScmService.class);
    }

    protected IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }

    protected IRepositoryItemService getRepositoryItemServiceForScm() {
        return getService(IRepositoryItemService.class);
    }

    /** Refuses, through the licence service, an operation the caller holds no licence for. */
    protected void assertLicense(String operationId) throws TeamRepositoryException {
        getService(ILicenseService.class).assertLicense(operationId);
    }

    /** The locales of the request, most preferred first. */
    protected Enumeration<Locale> getClientLocales() {
        return TeamServiceContext.getCurrent().getLocales();
    }

    /**
     * The setting of this service under the key, or null when it is not set: read from the system
     * property "service class name + '.' + key", or else the key itself.
     */
    protected Long getLongConfigProperty(String key) {
        String value = System.getProperty(getClass().getName() + '.' + key, System.getProperty(key));
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
