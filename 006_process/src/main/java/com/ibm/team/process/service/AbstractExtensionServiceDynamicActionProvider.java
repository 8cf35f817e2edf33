/*
 * Gives dynamic action providers that run as repository services a common base. Subclasses
 * implement the two-argument computeActions, and the interface's monitor-taking overload forwards
 * to it unchanged. Its inner DynamicAction holds an id, label and description.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base class for a dynamic action provider service that computes its actions from a process container.
 */
public abstract class AbstractExtensionServiceDynamicActionProvider extends AbstractService implements IDynamicActionProvider
{
    /**
     * An inner (non-static) class, so creating one needs an enclosing provider instance; the
     * values never change after construction.
     */
    public class DynamicAction implements IDynamicAction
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

    public abstract IDynamicActionProvider.IDynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath) throws TeamRepositoryException;

    /**
     * The monitor is dropped, while the container is passed through unchanged to the subclass
     * hook.
     */
    @Override
    public IDynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath, IProgressMonitor monitor)
        throws TeamRepositoryException
    {
        return computeActions(processContainer, actionPath);
    }
}
