/*
 * Maps configuration ids to process areas and checks permissions on them. getProcessArea asks the
 * configuration management service for the configuration's active security context, then fetches
 * it as a project area and, failing that, as a team area. assertPermission wraps the operation and
 * actions in an AdvisableOperation whose run does nothing, and passes it to the area's server
 * process. The check then comes down to the process advice alone. setSecurityContext asserts
 * permission against the current context before checking that the new team area exists and
 * delegating the change.
 */
package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.service.jfs.utils.ServiceLogger;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.process.service.configurationmanagement.IProcessConfigurationManagementService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProcessConfigurationManagementService extends AbstractService implements IProcessConfigurationManagementService {

	private static final Log fgLog = LogFactory
			.getLog(ProcessConfigurationManagementService.class);
	private static final ServiceLogger fgLogger = new ServiceLogger(fgLog);
	
	/**
	 * Formats only when debug logging is on, so the String.format cost is skipped otherwise.
	 */
	private static void debug(final String format, final Object... args) {
		if (fgLog.isDebugEnabled()) {
			fgLogger.debug(String.format(format, args));
		}
	}

	private static void debug(final Throwable throwable, final String format,
			final Object... args) {
		if (fgLog.isDebugEnabled()) {
			fgLogger.debug(String.format(format, args), throwable);
		}
	}
		
	public IServerProcess getServerProcess(IProcessArea processArea) throws com.ibm.team.repository.common.TeamRepositoryException {
		return ((IProcessServerService) this.getService(IProcessServerService.class)).getServerProcess(processArea);
	}

    public ILocalConfigurationManagementService getConfigurationManagementService()
   {
	   return (ILocalConfigurationManagementService) this.getService(ILocalConfigurationManagementService.class);
   }
	
    /**
     * A null id raises IllegalArgumentException and a configuration without an active security
     * context raises IllegalStateException; otherwise the context's UUID is resolved to a project
     * or team area.
     */
    public IProcessArea getProcessArea(String configurationId) throws TeamRepositoryException
   {
    	if (configurationId == null) {
    		throw new IllegalArgumentException("configurationId is null");
    	}

    	// Determine which process area a configuration belongs to.
		UUID processAreaId = getConfigurationManagementService()
				.getActiveSecurityContext(configurationId);
		if (processAreaId == null) {
			throw new IllegalStateException(
					"Configuration has no security context: "
							+ configurationId);
		}
		
		return getProcessArea(processAreaId);
	}
    
    
    /**
     * ItemNotFoundException from either fetch falls through silently, while other repository
     * exceptions are logged at debug level and also fall through. Only when both item types fail
     * does the caller get ItemNotFoundException.
     */
    private IProcessArea getProcessArea(UUID processAreaId)
			throws ItemNotFoundException {
		// Try fetching as project area
		try {
			// Prefer fetching as an IProjectAreaHandle first
			final IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
					processAreaId, null);
			final IProcessArea processArea = (IProcessArea) getRepositoryItemService()
					.fetchItem(projectAreaHandle,
							IRepositoryItemService.COMPLETE);

			if (processArea instanceof IProjectArea) {
				/* Fetched as a project */
				return processArea;
			} 
			
			// A team area returned for a project-area handle is accepted as well.
			if (processArea instanceof ITeamArea ) {
				/* A team area may also be returned for an IProjectAreaHandle. */

				debug("Using ITeamArea %s that was fetched using IProjectAreaHandle for %s", processArea, processAreaId);
				
				return processArea;								
			}

			// Any other item type falls through to the team-area attempt.
			debug("Rejecting unexpected IItem %s that was fetched using IProjectAreaHandle for %s", processArea, processAreaId);			
		} catch (ItemNotFoundException exception) {
			// Failed to fetch as project area
		} catch (TeamRepositoryException exception) {
			debug(exception, "Unexpected exception fetching project area %s", processAreaId);
		}
		
		// Try fetching as team area
		try {
			final ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
					processAreaId, null);
			final IProcessArea processArea = (IProcessArea) getRepositoryItemService()
					.fetchItem(teamAreaHandle,
							IRepositoryItemService.COMPLETE);

			if (processArea instanceof ITeamArea) {
				/* Fetched as a team */
				return processArea;
			} 			

			debug("Rejecting unexpected IItem %s that was fetched using ITeamAreaHandle for %s", processArea, processAreaId);			
		} catch (ItemNotFoundException exception) {
			// Failed to fetch as team area
		} catch (TeamRepositoryException exception) {
			debug(exception, "Unexpected exception fetching team area %s", processAreaId);
		}
		
		throw new ItemNotFoundException("Project or team area does not exist: " + processAreaId);
	}
   	
   /**
    * With null operationId and action, permission is asserted for action "setSecurityContext" on
    * operation "com.ibm.team.process.service.configurationOperation", against the area of the
    * configuration's current context. A null teamArea skips the existence check and is passed on
    * as null.
    */
   public void setSecurityContext(String configurationId, UUID teamArea, String operationId, String action) throws TeamRepositoryException
   {
       if (operationId == null) {
    	   operationId = "com.ibm.team.process.service.configurationOperation";
       }
       if (action == null) {
    	   action = "setSecurityContext";
       }
       
       // Arguments are not checked here.
       //
       // The getProcessArea and assertOperation calls below will validate the configurationId.
       // The setSecurityContext calls will validate the teamArea.
       assertPermission(configurationId,operationId, action);
       
       if (teamArea != null) {
	       // Verify the new security context is acceptable
    	   final ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
                  teamArea, null);
    	   
           // Rejects a team area that does not exist before the security context is changed.
           if (!getRepositoryItemService().itemExists(teamAreaHandle)) {
        	   throw new ItemNotFoundException(teamAreaHandle);
           }
       }
       
       getConfigurationManagementService().setSecurityContext(configurationId, teamArea);
   }
   
   /**
    * The actions array is captured by the anonymous operation and returned unchanged from
    * getActions.
    */
   public void assertPermission(String configurationId, String operationId, final String... actions) throws TeamRepositoryException
   {	
	   if (operationId == null) {
		   operationId = "com.ibm.team.process.service.configurationOperation";
	   }

	   final IProcessArea processArea = getProcessArea(configurationId);
       
       final AdvisableOperation operation = 
          new AdvisableOperation(operationId, null, processArea)
       {
          public String[] getActions() throws TeamRepositoryException {
             return actions;
          }
          
          // Makes a denied permission throw from adviseAndExecute instead of only being reported.
          public boolean shouldThrowPermissionDeniedException() {
             return true;
          }

         @Override
          public IOperationReport run(
                IBehaviorConfiguration configuration, IProgressMonitor monitor)
                throws TeamRepositoryException {
             // No work is done; the advice run before it is the permission check.
             return null;
          }
       };
       assertOperation(operation);
   }
   
   /**
    * The server process is chosen from the operation's own process area.
    */
   public void assertOperation(AdvisableOperation operation) throws TeamRepositoryException
   {
	   if (operation == null) {
		   throw new IllegalArgumentException("operation is null");
	   }
	   
       getServerProcess(operation.getProcessArea()).adviseAndExecute(operation);
   }
   
   /**
    * Delegates directly with no permission check of its own.
    */
   public Collection<String> findStreamsForProcessArea(UUID teamArea, UUID projectArea) 
		   throws TeamRepositoryException{
	   
	   return getConfigurationManagementService().findStreamsForProcessArea(teamArea, projectArea);
   }
    
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
}
