/*
 * Shared base for synchronization resources. It turns a type name and a UUID taken from the URI
 * into a typed process item handle, then fetches or deletes the item through peer services, and it
 * offers small response helpers. getProcessItemHandle matches the type name against
 * SynchronizationConstants.ITEM_SEGMENTS and uses the same index into ITEM_TYPES, so those two
 * arrays must stay parallel. delete answers 200 even when the item is already gone, so repeating a
 * delete gives the same result.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract public class AbstractSynchronizationResource extends AbstractResource {
    
    public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        String[] segments = relativeUri.split("/");
        // For "a/b/typeName/uuid" the UUID is the last segment and the type name the one before
        // it. A URI with fewer than two segments throws ArrayIndexOutOfBoundsException.
        String processItemUUID = segments[segments.length-1];
        String itemTypeName = segments[segments.length-2];
        
        // Defaults to false. Boolean.parseBoolean returns true only for "true" in any letter case,
        // so any other value also means false.
        boolean recursively = false;
        String recursivelyParam = request.getParameter("recursively");
        if(recursivelyParam!=null) {
        	recursively = Boolean.parseBoolean(recursivelyParam);
        }
        
        try {
	        IProcessItemHandle processItemHandle = getProcessItemHandle(itemTypeName, processItemUUID);
	        IProcessService processService = (IProcessService)context.getPeerService(IProcessService.class);
	        processService.deleteProcessItem(processItemHandle, recursively);
	        // The status must be set before finalizeResponse flushes, because flushing commits the
	        // status and headers.
	        response.setStatus(HttpServletResponse.SC_OK);
	        finalizeResponse(response);
        } catch(ItemNotFoundException e) {
        	// if the item cannot be found, do not treat this as an error (that way this command is idempotent)
        	response.setStatus(HttpServletResponse.SC_OK); 
        }
    }

    /**
     * Resolve the item handle from the type name and UUID.
     * @param itemTypeName Type name for the process item
     * @param processItemUUID UUID for the process item
     * @return IProcessItemHandle
     */
	protected IProcessItemHandle getProcessItemHandle(String itemTypeName,
			String processItemUUID) throws TeamRepositoryException {
		// Linear search in which the first equal entry wins. If no entry equals itemTypeName, the
		// method returns null.
		for (int i=0; i<SynchronizationConstants.ITEM_SEGMENTS.length; i++) {
        	if (itemTypeName.equals(SynchronizationConstants.ITEM_SEGMENTS[i])) {
		        return (IProcessItemHandle)SynchronizationConstants.ITEM_TYPES[i].createItemHandle(UUID.valueOf(processItemUUID), null);
        	}
        }	
		
		return null;
	}
	
	protected IProcessItem getProcessItem(String itemTypeName, String processItemUUID, IServiceContext context) throws TeamRepositoryException {
        IProcessItemHandle processItemHandle = getProcessItemHandle(itemTypeName, processItemUUID);
        IRepositoryItemService itemService = (IRepositoryItemService)context.getPeerService(IRepositoryItemService.class);
        // The COMPLETE profile fetches the full item. An ItemNotFoundException reaches the
        // callers, which turn it into 404 or, in delete, 200.
        return (IProcessItem)itemService.fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
	}

    protected void finalizeResponse(HttpServletResponse response) throws TeamRepositoryException {
        try {
	        // flushBuffer commits the status and headers, and its IOException is wrapped in the
	        // repository exception type.
	        response.flushBuffer();
        } catch (IOException e) {
	        throw new TeamRepositoryException(e);
        }
    }
    
    protected String getETag(HttpServletRequest request) {
    	// Reads the request header literally named "ETag" and returns null when it is absent.
    	return request.getHeader("ETag");
    }
    
}
