/*
 * Gives the code of one request typed access to the repository item, SCM, SCM item, SCM
 * file-system and versioned content services, and to the log. Each getter looks its service up
 * again through the wrapped AbstractService on every call and holds no service itself.
 * checkCancelled turns a cancel from the client into an exception that ends the request.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.OperationCanceledException;

/** The services one request of the file-system layer uses, looked up through the service that handles the request. */
public class ServiceHelper {

    /**
     * The service that handles the request. Every lookup and the log go through it.
     */
    private final AbstractService service;

    public ServiceHelper(AbstractService service) {
        this.service = service;
    }

    public IRepositoryItemService getRepoItemService() {
        return service.getService(IRepositoryItemService.class);
    }

    public IScmService getScmService() {
        return service.getService(IScmService.class);
    }

    public IScmItemService getScmItemService() {
        return service.getService(IScmItemService.class);
    }

    public IScmFsService getScmFsService() {
        return service.getService(IScmFsService.class);
    }

    public IServerSideVersionedContentService getContentService() {
        return service.getService(IServerSideVersionedContentService.class);
    }

    public Log getLog() {
        return service.getLog();
    }

    /** Stops the request when the client cancelled it. */
    public void checkCancelled(IRepositoryProgressMonitor monitor) {
        // A null monitor is allowed and never cancels. Otherwise the unchecked
        // OperationCanceledException unwinds through callers that declare no throws clause for it.
        if (monitor != null && monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }
}
