/*
 * Gives dynamic action providers a common base. initialize stores the process container and four
 * services, which subclasses read back through the protected getters. Subclasses implement only
 * computeActions(IPath), and both interface overloads forward to it, dropping the monitor and any
 * container passed in. initialize must run before computeActions uses a getter, since each field
 * stays null until then.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractDynamicActionProvider implements IDynamicActionProvider
{
    /**
     * An inner (non-static) class, so each instance needs an enclosing provider, as in
     * provider.new DynamicAction(...); its three fields are final and set only by the constructor.
     */
    public class DynamicAction implements IDynamicActionProvider.IDynamicAction
    {
        private final String fId;
        private final String fLabel;
        private final String fDescription;

        public DynamicAction(String id, String label, String description)
        {
            super();
            fId = id;
            fLabel = label;
            fDescription = description;
        }

        public String getId()
        {
            return fId;
        }

        public String getLabel()
        {
            return fLabel;
        }

        public String getDescription()
        {
            return fDescription;
        }
    }

    private IRepositoryItemService fRepositoryItemService;
    private IContentService fContentService;
    private IProcessServerService fProcessServerService;
    private IProcessContainer fProcessContainer;
    private IQueryService fQueryService;

    /**
     * Only stores the references, with no null checks; calling it again replaces all five values.
     */
    public void initialize(IProcessContainer processContainer, IProcessServerService processServerService,
            IRepositoryItemService repositoryService, IContentService contentService, IQueryService queryService)
    {
        fProcessContainer = processContainer;
        fProcessServerService = processServerService;
        fRepositoryItemService = repositoryService;
        fContentService = contentService;
        fQueryService = queryService;
    }

    protected IContentService getContentService()
    {
        return fContentService;
    }

    protected IRepositoryItemService getRepositoryItemService()
    {
        return fRepositoryItemService;
    }

    protected IProcessServerService getProcessService()
    {
        return fProcessServerService;
    }

    protected IQueryService getQueryService()
    {
        return fQueryService;
    }

    /**
     * The single hook for subclasses; each other computeActions overload in this class returns its
     * result unchanged.
     */
    public abstract DynamicAction[] computeActions(IPath actionPath) throws TeamRepositoryException;

    public final IDynamicAction[] computeActions(IPath actionPath, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        return computeActions(actionPath);
    }

    protected IProcessContainer getProcessContainer()
    {
        return fProcessContainer;
    }

    /**
     * The processContainer argument is dropped here, so getProcessContainer still returns the
     * container given to initialize, not this one.
     */
    @Override
    public IDynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath,
            IProgressMonitor monitor) throws TeamRepositoryException
    {
        return computeActions(actionPath);
    }

}
