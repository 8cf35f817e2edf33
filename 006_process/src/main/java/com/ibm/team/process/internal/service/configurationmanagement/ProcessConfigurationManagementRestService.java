/*
 * Serves two REST calls about configuration management for one project area: GET "checkEnabled"
 * reports its status and POST "enable" turns it on. Both resolve the project area from its item id
 * and compute status in getStatus. That status comes from the repository's enabled flag, then a
 * static list of ids currently being enabled, then whether the server has configuration management
 * activated. Enabling first requires the JazzAdmins permission and reads a JSON body. It acts only
 * on an UNENABLED area, keeping the id in the static list while optIn runs. optIn runs the
 * registered opt-in participants, enables configuration management and saves the area in a single
 * transaction.
 */
package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.util.ErrorUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.configurationmanagement.IProjectAreaOptInParticipant;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;

/**
 * Manages the REST API for the "Configuration Management adoption" operation.
 * 
 */
public class ProcessConfigurationManagementRestService extends TeamRawService implements IProcessConfigurationManagementRestService {
    /**
     * Keys of the JSON object written by writeStatusResponse.
     */
    private static final String JSON_STATUS = "status";
    private static final String JSON_MESSAGE = "message";
        
	/**
	 * Sent to clients by ordinal, so the declaration order is the wire format: UNENABLED 0,
	 * IN_PROGRESS 1, ENABLED 2, INACTIVATED 3; reordering or inserting values changes what clients
	 * receive.
	 */
	static enum EnablingStatus {
		UNENABLED,
		IN_PROGRESS,
		ENABLED,
		INACTIVATED
	}	
    
	/**
	 * Item ids of project areas whose enabling is under way, shared by every instance because it
	 * is static; getStatus compares entries with the handle's getUuidValue, so ids must be stored
	 * in that same string form.
	 */
	private static List<String> fgEnablingCache = new ArrayList<String>();
	/**
	 * Used both as the GET query parameter name and as the field read from the POST JSON body.
	 */
	private static final String PROJECT_AREA_ITEM_ID = "projectAreaItemId";
	
    /**
     * Handles GET requests.
     */
    public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (path.equals("checkEnabled"))
            checkIsEnabled(request, response);
        else
            super.perform_POST(path, request, response);    // Calls special case of unknown method.
    }
    
    public void perform_POST(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (path.equals("enable"))
            doEnable(request, response);
        else
            super.perform_POST(path, request, response);    // Calls special case of unknown method.
    }
    
    private void checkIsEnabled(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A missing parameter gives null here, and that case, like any id that cannot be resolved,
        // ends up as a null handle below.
        String projectAreaItemId = request.getParameter(PROJECT_AREA_ITEM_ID);
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandleFromItemId(projectAreaItemId);

        // String.valueOf turns a missing id into "null" before it is encoded into the 400 message.
        if (projectAreaHandle == null) {    
            // No such project area.        
            writeError(response, "Invalid project area item id " + ErrorUtil.encodeString(String.valueOf(projectAreaItemId)), 400);
            return;
        }
        
        EnablingStatus status = null;
        try {
			status = getStatus(projectAreaHandle);
			// On success the body carries an empty message and the status ordinal, so an enabled
			// area reports status 2.
			writeStatusResponse(response, "", status);
		} catch (TeamRepositoryException e) {
			getLog().error("Error while checking if this project area is enabled for configurations: " + ErrorUtil.encodeString(projectAreaItemId), e);
			http500return(request, response, e);
		}
    }
    
    private void doEnable(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// Checked before the body is read, so a caller without JazzAdmins gets a 403 with a
    	// localized message and the request body stays unread.
    	try {
			((IPermissionService) getService(IPermissionService.class)).assertPermission("JazzAdmins");
		} catch (PermissionDeniedException e) {
			writeError(response, Messages.getClientString("ProcessConfigurationManagementService.0"), HttpServletResponse.SC_FORBIDDEN);
			return;
		}
    	
    	// Reads the whole body as UTF-8; the helper closes the stream.
    	String jsonString = readStringFromInputStream(request.getInputStream());
        
    	JSONObject projectAreaItemIdJson = null;
    	try {
    	  // The cast expects a top-level JSON object such as {"projectAreaItemId": "<uuid>"}; a
    	  // parse failure is logged with the raw body and rethrown to the caller.
    	  projectAreaItemIdJson = (JSONObject) JSONObject.parse(new StringReader(jsonString));
    	} catch (IOException e) {
    	  getLog().error("Error parsing the request body: " + jsonString, e);
    	  throw e;
    	}
      String projectAreaItemId = (String) projectAreaItemIdJson.get(PROJECT_AREA_ITEM_ID);
    	
    	IProjectAreaHandle projectAreaHandle = createProjectAreaHandleFromItemId(projectAreaItemId);
        
        if (projectAreaHandle == null) {
            // No such project area.        
            writeError(response, "Invalid project area item id " + ErrorUtil.encodeString(String.valueOf(projectAreaItemId)), 400);
            return;
        }
        
    	EnablingStatus status = null;
    	try {
			status = getStatus(projectAreaHandle);
		} catch (TeamRepositoryException e) {
			http500return(request, response, e);
		}
		
		// Only an UNENABLED area is opted in. A null status after a lookup failure falls
		// through with no further response written.
		if (status == EnablingStatus.UNENABLED) {

			try {
				// Added before optIn starts so concurrent status checks report IN_PROGRESS; the
				// finally block removes it after both success and failure.
				fgEnablingCache.add(projectAreaItemId);			
				optIn(projectAreaHandle);
	
				// Success is a bare 200 with no body.
				response.setStatus(HttpServletResponse.SC_OK);
				
			} catch (TeamRepositoryException e) {
				getLog().error("Error while enabling configuration management for project " + ErrorUtil.encodeString(projectAreaItemId) , e);
				
				// The exception text goes back as plain text with a 500 after being logged.
				writeError(response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			} finally {
				// TODO Better to use mutex to protect access		
				fgEnablingCache.remove(projectAreaItemId);
			}
		} else {
			// Each remaining status is refused with a 500, but with its own message, so the client
			// can tell why nothing was done.
			if (status == EnablingStatus.IN_PROGRESS) {
				// Return a 500 to indicate what was attempted failed
				writeError(response, Messages.getClientString("ProcessConfigurationManagementService.1"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
				
			if (status == EnablingStatus.ENABLED) {
				// Return a 500 to indicate what was attempted failed
				writeError(response, Messages.getClientString("ProcessConfigurationManagementService.2"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			if (status == EnablingStatus.INACTIVATED) {
				// Return a 500 to indicate what was attempted failed
				writeError(response, "Configuration management is not activated on the server", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
    }   
    
    /**
     * A null message is sent as an empty string; status must be non-null because its ordinal is
     * written.
     */
    private void writeStatusResponse(HttpServletResponse response, String message, EnablingStatus status) throws IOException {
    	response.setStatus(HttpServletResponse.SC_OK);

    	// Create the JSON
		JSONObject json = new JSONObject();
		String jsonMessage = "";
		if (message != null) {
			jsonMessage = message;
		}
		json.put(JSON_MESSAGE, jsonMessage);
		json.put(JSON_STATUS, status.ordinal());
		response.setContentType("application/json");
		response.getWriter().write(json.toString());
    }
    
    private void writeError(HttpServletResponse response, String message, int statusCode) throws IOException {
        // Error bodies are plain UTF-8 text, not JSON, unlike writeStatusResponse.
        response.setStatus(statusCode);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }
    
    /**
     * Everything runs inside one transaction of the process server service. Participants go first,
     * then configuration management is enabled, then a fetched working copy of the area is saved.
     * A failure at any step surfaces as a TeamRepositoryException.
     */
    private void optIn(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        processService.runInTransaction(new ITransactionRunnable() {        
			public Object run() throws TeamRepositoryException {
				// Registry and core exceptions from getParticipants are wrapped so the runnable
				// can throw them as TeamRepositoryException.
				try {
					// First call any contributing plug-ins to have them modify data
					// in the project area, prior to enabling Configuration Management.
					IProjectAreaOptInParticipant[] participants = ProjectAreaOptInParticipantRegistry.INSTANCE.getParticipants();
					// A null or empty participant array skips straight to enabling.
					if ((participants != null) && (participants.length > 0)) {						
						// Run the participants
						for (IProjectAreaOptInParticipant participant : participants) {
							// Participants run in the order getParticipants returns them, each
							// given the same handle.
							participant.run(projectAreaHandle);
						}
					}
					
					// Now enable Configuration Management
					enableConfigurationManagement(projectAreaHandle);
									
					// Then save the project area
				    IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				    ((IRepositoryItemService) getService(IRepositoryItemService.class)).saveItem(projectArea);
				    
				} catch (TeamServiceRegistryException e) {
					throw new TeamRepositoryException(e);
				} catch (CoreException e) {
					throw new TeamRepositoryException(e);					
				}
				// The runnable's result is not used by optIn.
				return null;// the runnable returns null
			}
		});
      }
    
    private void enableConfigurationManagement(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        getRepoConfigurationManagementService().enableConfigurationManagementForProjectArea(projectAreaHandle);
    }
    
    private boolean getEnabled(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
    	return getRepoConfigurationManagementService().isConfigurationManagementEnabledForProjectArea(projectAreaHandle);
    }
    
    /**
     * The checks run in a fixed order, so an id still in fgEnablingCache whose area the repository
     * already reports as enabled gives ENABLED, not IN_PROGRESS. INACTIVATED is reached only when
     * the area is neither enabled nor in progress.
     */
    private EnablingStatus getStatus(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {   	
    	EnablingStatus status = null;
		if (getEnabled(projectAreaHandle)) {
			status = EnablingStatus.ENABLED;
		} else {
			if (fgEnablingCache.contains(projectAreaHandle.getItemId().getUuidValue())) {							
				status = EnablingStatus.IN_PROGRESS;
			} else {
				if (((IConfigurationManagementActivationService) this.getService(IConfigurationManagementActivationService.class)).isActivated()) {
					status = EnablingStatus.UNENABLED;
				} else {
					status = EnablingStatus.INACTIVATED;
				}
			}
		}
		
		return status;
    }    
    
    
    /**
     * Convert a UUID of an IProjectArea to a handle on an IProjectArea.
     * @param projectAreaItemId
     * @return The IProjectAreaHandle that can be used to do things to the associated project 
     */
    private IProjectAreaHandle createProjectAreaHandleFromItemId(String projectAreaItemId) {
		IItemHandle projecthandle = null;
		
		try {
			// UUID.valueOf on a malformed or null id throws, and the catch below turns that into a
			// null result.
			projecthandle = IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
			// Fetching the complete item confirms that the id exists; the fetched project area
			// itself is returned as the handle.
			IItem project = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projecthandle, IRepositoryItemService.COMPLETE);
			// An id of another item type also yields null, so callers answer it with the same 400
			// as an unknown id.
			if (!(project instanceof IProjectArea)) {
				// The item was something other than a project area.
				return null;
			}

			return (IProjectArea) project;
		} catch (Throwable t) { // Covers exceptions & errors, & anything that
								// falls over.
			return null;
		}
	}    
    
    /**
     * Internal repository service that stores the per-project-area enabled flag read by getEnabled
     * and set by enableConfigurationManagement.
     */
    private IInternalConfigurationManagementService getRepoConfigurationManagementService() {
    	return (IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class);
    }
    
    /*
     * Read the String contained within the InputStream.
     * The input stream is closed.
     */
    private String readStringFromInputStream(InputStream in) throws IOException {
    	// Decodes in 512-char chunks until read returns -1; an IOException while reading
    	// propagates, while one from close is ignored.
    	InputStreamReader reader = null;
    	try {
	        StringBuffer buffer = new StringBuffer();
	        reader = new InputStreamReader(in, "UTF-8");	//$NON-NLS-1$
	        char[] chars = new char[512];
	        
	        for (int read = reader.read(chars); read != -1; read = reader.read(chars)) {
	            buffer.append(chars, 0, read);
	        }
			
	        return buffer.toString();
    	} finally {
		    if (reader != null) {
		    	try {
		    		reader.close();
		    	} catch (IOException e) {
		    		// Nothing to do
		    	}
		    }
    	}
    }
    
}
