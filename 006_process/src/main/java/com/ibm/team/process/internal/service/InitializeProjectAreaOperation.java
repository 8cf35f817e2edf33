/*
 * Marks a project area as initialized and then runs every registered project area initializer
 * against it. run saves a working copy with the initialized flag through ProcessService. It passes
 * the saved item from the response, not the original target, to each initializer in the order the
 * registry returns them. The first initializer failure is logged and rethrown, so later
 * initializers do not run. The save that already happened is not undone here.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.service.IProjectAreaInitializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class InitializeProjectAreaOperation extends ProjectOperation {
    
    private final ProcessService fProcessService;
    private final IProjectArea fProjectArea;
    
    private static final Log logger = LogFactory.getLog(InitializeProjectAreaOperation.class);
    
    public InitializeProjectAreaOperation(IProjectArea target, ProcessService processService) {
        // The target serves as both the project area and the item the operation acts on, under
        // this fixed operation id.
        super("com.ibm.team.process.server.initializeProjectArea", target, target); //$NON-NLS-1$
        fProjectArea = target;
        fProcessService = processService;
    }

    @Override
    public IOperationReport run(IBehaviorConfiguration addedBehavior, IProgressMonitor monitor) throws TeamRepositoryException {
        IProjectArea workingCopy = (IProjectArea)fProjectArea.getWorkingCopy();
        workingCopy.markInitialized();
        // The first client item of the response is treated as the saved project area and is what
        // every initializer receives.
        IItemsResponse response = fProcessService.saveProcessItem(workingCopy);
        IProjectArea projectArea = (IProjectArea) response.getFirstClientItem();

        IProjectAreaInitializer[] initializers = loadInitializers();
        
        for (int i = 0; i < initializers.length; i++) {
            IProjectAreaInitializer initializer = initializers[i];
            try {
                initializer.run(projectArea);
            } catch (RuntimeException e) {
                logger.error(e.getMessage(), e);
                throw new TeamRepositoryException(e);
            } catch (TeamRepositoryException e) {
                logger.error(e.getMessage(),e );
                throw e;
            }
            
        }
        return null;
    }

    /**
     * Builds a new registry on each call, so the initializers are looked up again for every run;
     * registry and core errors become TeamRepositoryException.
     */
    private IProjectAreaInitializer[] loadInitializers() throws TeamRepositoryException {
        try {
            ProjectAreaInitializerRegistry regitry = new ProjectAreaInitializerRegistry();
            return regitry.getInitializers();
        } catch (CoreException e) {
            throw new TeamRepositoryException(e);
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
