package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

public interface IProcessServerService extends IProcessService {

	/**
	 * Given a ProcessArea's handle, get the server process associated with it.
	 * 
	 * @param processAreaHandle
	 * @return The server process.
	 * 
	 * @throws TeamRepositoryException
	 */
	public IServerProcess getServerProcess(IProcessArea processAreaHandle) throws TeamRepositoryException;

	/**
	 * Given a process area handle, get the development line associated with it.
	 * 
	 * @param processAreaHandle
	 * @return development line
	 * @throws TeamRepositoryException
	 */
	public IDevelopmentLine getDevelopmentLine(IProcessArea processAreaHandle) throws TeamRepositoryException;

	/**
	 * The input to this API is a {@link ProcessRunnable}.
	 * The call to {@link ProcessRunnable#run(IProgressMonitor, List)} will be made after putting
	 * a few things in place:
	 * <ol>
	 *   <li> validate source
	 *   <li> advice before target
	 *   <li> obtain a connection
	 * </ol>
	 * in this method, the sub-class needs to do :
	 * <ol>
	 *   <li> perform the specific work for the operation
	 *   <li> record the advice request for "advice after target"
	 * </ol>
	 * this code will then take over again after the sub-class has returned by finishing the work.
	 * 
	 * @param op
	 * @param operationId
	 * @throws TeamRepositoryException
	 */
	public IOperationReport execute(ProcessRunnable op, String operationId) throws TeamRepositoryException;

	/**
	 * The input to this API is a {@link ProcessRunnable}.
	 * The call to {@link ProcessRunnable#run(IProgressMonitor, List)} will be made after putting
	 * a few things in place:
	 * <ol>
	 *   <li> validate source (for backward compatiblility)
	 *   <li> advice before target (for backward compatiblility)
	 *   <li> obtain a connection
	 * </ol>
	 * in this method, the sub-class needs to do :
	 * <ol>
	 *   <li> perform the specific work for the operation
	 *   <li> record the advice request for "advice after target" (for backward compatiblility)
	 * </ol>
	 * this code will then take over again after the sub-class has returned by finishing the work.
	 * 
	 * @param op
	 * @param operationId
	 * @throws TeamRepositoryException
	 */
	public IOperationReport executeInTransaction(ProcessRunnable op, String operationId) throws TeamRepositoryException;
	
	/**
	 * Method that facilitates a low-level mechanism to allow for operations to be run with transactional
	 * advice opportunities.  This method is a deviation from the other process service APIs in
	 * that there is no operation or operation id being supplied.
	 * 
	 * Consumer implementations should not be operation aware and instead allow 
	 * this service to provide an advisable operation wrapper for the runnable and then delegate
	 * these advices .
	 * 
	 * @param runnable
	 * @throws TeamRepositoryException
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException;
	
	/**
	 * Get a disconnected representation of the authenticated contributor associated with an invocation of
	 * any operation received by the server.
	 * 
	 * @return disconnected representation of the contributor.
	 */
	public IContributorHandle getAuthenticatedContributor();

	/**
	 * The current iterations of a development line with their iteration types.
	 */
	public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException;
	
	/**
	 * Get the URI corresponding to a process area handle.
	 * 
	 * @param processArea ProcessArea handle to get URI for.
	 * 
	 * @return URI of process area.
     * 
     * @throws <code>TeamRepositoryException</code> if the operation failed.
     */
    public String getURIForProcessArea(IProcessAreaHandle processArea)
            throws TeamRepositoryException;

	/**
	 * Enable the specified team area to be read accessible to the calling context.
	 * 
	 * @param teamArea The team area to enable
	 * @param context The context to apply for the calling thread
	 * @return TeamArea enabled for read access
	 * @throws TeamRepositoryException
	 */
	public ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException;
	
	/**
	 * Disable the specific context for the team area which was previous enabled for this call context.
	 * 
	 * @param teamArea The team area to disable
	 * @param context The context to remove for the calling thread
	 * @return TeamArea restored to previous access level
	 * @throws TeamRepositoryException
	 */
	public ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException;

	/**
	 * Determine if the specified context is active for the calling thread.
	 * 
	 * @param teamArea The team area to check
	 * @param context The context to check for the calling thread
	 * @return Was the context was already enabled
	 * @throws TeamRepositoryException
	 */
	public boolean isTeamAreaReadAccessContextEnabled(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException;
	
	/**
	 * Calls all templatization participants part of the process definition to get the templatization data.
	 * 
	 * @param definitionHandle The process definition
	 * @param participantId The id of the templatization participant
	 * @return The templatization data
	 * @throws TeamRepositoryException
	 */
	public byte[] getTemplatizationData(IProcessDefinitionHandle definitionHandle, String participantId) throws TeamRepositoryException;
	
	/**
	 * Tries to find a process item based on a resourceURL
	 * 
	 * @param resourceURL The resource url which should refer to a process item
	 * @param itemType is used to refine the search and needs to correspond to a class
	 * @return is an item handle pointing to a process item
	 * @throws TeamRepositoryException
	 */
	public IProcessItemHandle getProcessItemHandleForResourceURL(String resourceURL, IItemType itemType) throws TeamRepositoryException;
	
	/**
	 * Returns the resource url for a process item handle.
	 *
	 * @param processItemHandle is a handle which points to a process item
	 * @return is an url which can be used to get the RDF representation of a process item
	 * @throws TeamRepositoryException
	 */
	public String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException;
	
	/**
	 * Returns the fixed resource url for a process item handle.
	 *
	 * @param processItemHandle is a handle which points to a process item
	 * @return is an url which can be used to get the RDF representation of a process item.
	 *         It has no changes regarding the base URL and can be used to compare with IProcessItem#getResourceURL().
	 * @throws TeamRepositoryException
	 */
	public String getFixedResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException;
	
	/**
	 * Returns the fixed item url for a process area.
	 *
	 * @param processAreaHandle is a handle which points to a process area
	 * @return is an url which can be used to get the RDF representation of a process area.
	 *         It has no changes regarding the base URL and can be used to compare with IProcessArea#getItemURL().
	 * @throws TeamRepositoryException
	 */
	public String getFixedURIForProcessArea(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException;

}
