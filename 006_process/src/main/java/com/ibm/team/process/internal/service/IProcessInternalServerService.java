package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQueryPage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IProcessInternalServerService extends IProcessServerService {

	/**
	 * After an item has been created/updated/deleted, updates the user context
	 * 
	 * @param oldItems : items before the change
	 * @param newItems : items after the change
	 * @throws TeamRepositoryException 
	 */
	public void updateUserContexts(IItem[] oldItems, List newItems)
			throws TeamRepositoryException;
	
	/**
	 * After a project area has been created/updated/deleted, invalidates the alias mappings related
	 * to this project area.
	 * 
	 * @param projectarea
	 * @throws TeamRepositoryException 
	 */
	public void addContextURLMapping(IProjectArea projectarea)
			throws TeamRepositoryException;

	/**
	 * When validateNeeded is false, deletion may skip validation; callers then must have validated
	 * the item themselves.
	 */
	public IItemChangeReport deleteProcessItemLocally(IProcessItemHandle item, boolean validateNeeded) throws TeamRepositoryException;
	
	/**
	 * Returns change events newer than the given check point; pair with getEventCheck to obtain
	 * the current check point.
	 */
	public IItemQueryPage queryNewChangeEvents(ProcessChangeEventCheck checkEvent) throws TeamRepositoryException;
	
	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException;
	
	/**
	 * Checks for commit events that have not yet been posted to the queue and then process the event.
	 * Works from a state change handler and might need a distributed strategy for discovering new events.
	 *  
	 */
	public void processChangeEvents();
	
	/**
	 * Clears the change event queue so processing restarts from an empty state.
	 */
	public void resetChangeEventQueue() throws TeamRepositoryException;
	
	/**
	 * Called periodically; has no return value or checked exception, so a failure cannot reach the
	 * caller through it.
	 */
	public void checkServerLicenseExpiration();
	
	/**
	 * Validate if the ProcessItem does not reference any data outside its containing
	 * process area.
	 * @param processItem
	 * @throws ProcessDataValidationException if a reference is found to data outside the 
	 * project area that contains the processItem.
	 */
	public void validateProcessItem(IProcessItem processItem) throws ProcessDataValidationException, TeamRepositoryException;
	
	/**
	 * @return the service context
	 */
	public IServiceContext getServiceContext();

	/**
	 * Add newly changed projectareas to the global cache @param projectAreas
	 * 
	 * @throws TeamRepositoryException
	 */
	public void updateRecentlyChangedProjectAreasGlobalCache(
			IProjectArea[] projectAreas) throws TeamRepositoryException;

	/**
	 * Retrieve list of recently changed project area handles from the global
	 * cache.
	 * 
	 * @param parameters
	 *            if contains key SYNC_TIMESTAMP, compute recently changed
	 *            project areas since then
	 * @return the recently changed project area handles
	 * @throws TeamRepositoryException
	 */
	public IProjectAreaHandle[] getRecentlyChangedProjectAreas(
			Map<String, String> parameters) throws TeamRepositoryException;

	/**
	 * Purge global cache entries older @param timestamp in milliseconds.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void cleanRecentlyChangedProjectAreasGlobalCache(long timestamp)
			throws TeamRepositoryException;
	
	/**
	 * WARNING: This API is for Util purpose.  
	 * Remove all data in recently changed project areas global cache
	 * @throws TeamRepositoryException
	 */
	public void removeAllDataFromRecentlyChangedProjectAreasGlobalCache()
			throws TeamRepositoryException;
	
	/**
	 * Used to skip listener notification when none of the changes matter to the given provider.
	 */
	public boolean isChangeOfInterestToListeners(IProcessProvider processProvider, List changes) throws TeamRepositoryException;
	
	/**
	 * Takes a raw Collection of project area ids; the element type is not fixed by this signature.
	 */
	public void notifyProjectAreaChangeListeners(Collection projectAreaIDs);
	
	/**
	 * Gives access to the updater that updateUserContexts relies on for refreshing process area
	 * contexts.
	 */
	public ProcessAreaContextUpdater getContextUpdater();
	
	/**
	 * Save 3.0 specification for the specified project area. If a 3.0 solution specification is being uploaded, then
	 * the spec parameter is the corresponding XML document. If 3.0 specification is being removed, then the spec
	 * parameter is null.
	 * 
	 * @param spec The 3.0 specification XML, might be <code>null</code>
	 * @param projectArea
	 * @throws TeamRepositoryException
	 */
	public void set30Specification(IContent spec, IProjectArea projectArea, boolean removeSpec) throws TeamRepositoryException;

	/**
	 * Return <code>true</code> if conversation uses the 3.x API, which essentially means using the team-repository interface
	 * rather than the team-rtc interface.
	 * 
	 * @return <code>true</code> if conversation uses the 3.x API, <code>false</code> otherwise.
	 */
	boolean is3xClient();

}
