package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IServerProcess {

	/**
	 * Return the process area.
	 * It is the process area used when calling {@link IProcessServerService#getServerProcess(IProcessArea)}.
	 * @return corresponding process area
	 */
	public IProjectArea getProjectArea();
	
	/**
	 * Return the list of roles applicable in the process (or process configuration)
	 * associated with the given process area.
	 * 
	 * @param processArea for which we need the roles
	 * @return list of roles
	 */
	public IRole[] getRoles(IProcessArea processArea) throws TeamRepositoryException;
	
	/**
	 * Return the list of roles of a contributor.
	 * @param contributor the contributor whose new role we are querying the information
	 * @param processArea to be used to identify process to query for contributor roles
	 * @return list of roles
	 * @throws TeamRepositoryException
	 */
	public IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea) throws TeamRepositoryException;
	
	/**
	 * Retrieve the ProcessConfigurationData for a specific section of a process configuration from
	 * from the project area process configuration for this server process context.
	 * 
	 * Default process tree returns section data associated with process config.
	 * 
	 * @param configuration
	 *            Name of configuration data section to retrieve
	 * @return IProcessConfigurationData instance that contains the information
	 * @throws TeamRepositoryException
	 */
	public IProcessConfigurationData getProjectConfigurationData(String configuration) throws TeamRepositoryException;

	/**
	 * Return the list of advisors registered for the given operation in the context of the given process area.
	 * @param operation is an id of the operation which can be performed on the process area.
	 * @param processArea identifies the process context in which the operation is performed
	 * @return list of advisor declarations
	 */
	public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operation) throws TeamRepositoryException;
	
	
	/**
	 * Return the list of advisors registered for the given operation
	 * @param operation is an id of an operation
	 * @return list of advisor declarations
	 */
	public IAdvisorDeclaration[] getAdvisorDeclarations(String operation) throws TeamRepositoryException;
	

	/**
	 * Given a process area and an array of action names, return an array of the
	 * same length where each index indicates whether the action is allowed for
	 * the process area. Essentially maps a set of action names onto a set of boolean
	 * values
	 * 
	 * @param processarea the process area which defines the scope of permitted actions
	 * @param roleId the role which defines the scope of permitted actions
	 * @param actionNames the actions to be checked for permission
	 * @return an array of boolean values corresponding to each of the action names
	 * @throws TeamRepositoryException
	 */
	public boolean[] getPermittedActions(IProcessArea processarea, String roleId, String[] actionNames) throws TeamRepositoryException;

	/**
	 * Given a role and an array of action names, return an array of the
	 * same length where each index indicates whether the action is allowed
	 * 
	 * @param roleId the role which defines the scope of permitted actions
	 * @param actionNames the actions to be checked for permission
	 * @return an array of boolean values corresponding to each of the action names
	 * @throws TeamRepositoryException
	 */
	public boolean[] getPermittedActions(String roleId, String[] actionNames) throws TeamRepositoryException;

	/**
	 * Validate the information provided to initialize a process area operation.
	 * Throws {@link IllegalArgumentException} if the information is incorrect.
	 *
	 * <p>
	 * Not part of general API.
	 * </p>
	 *
	 * @param info
	 * @throws <code>IllegalArgumentException</code> validation fails
	 */
	public void validateInitializationSource(IOperationConfigurationInfo info) throws TeamRepositoryException;

	/**
	 * Perform an initialization operation.
	 * The initialization operation should be provided with all the necessary information to perform the operation.
	 * This operation is "unguarded", thus no authorization should be performed.
	 *
	 * <p>
	 * Not part of general API.
	 * </p>
	 *
	 * @param operation contains the process configuration information
	 * @return report about the operation.
	 * @throws <code>IllegalArgumentException</code> if not enough information is available to perform the operation.
	 * @throws <code>TeamRepositoryException</code> if the operation failed.
	 * @throws <code>TeamOperationCanceledException</code> if the operation was cancelled by the user.
	 */
	public IOperationReport executeInitializer(ProjectOperation operation) throws TeamRepositoryException, TeamOperationCanceledException;

	/**
	 * Validate the information provided to perform a process area operation.
	 * Throws {@link IllegalArgumentException} if the information is incorrect.
	 *
	 * <p>
	 * Not part of general API.
	 * </p>
	 *
	 * @param info
	 * @throws <code>IllegalArgumentException</code> validation fails
	 */
	public void validateSource(IOperationConfigurationInfo info) throws TeamRepositoryException;

	/**
	 * Perform an operation.
	 * The operation should be provided with all the necessary information to perform the operation.
	 * This operation is "unguarded", thus no authorization should be performed.
	 *
	 * <p>
	 * Not part of general API.
	 * </p>
	 *
	 * @param operation contains the configuration information
	 * @return report about the operation.
	 * @throws <code>IllegalArgumentException</code> if not enough information is available to perform the operation.
	 * @throws <code>TeamRepositoryException</code> if the operation failed.
	 * @throws <code>TeamOperationCanceledException</code> if the operation was cancelled by the user.
	 */
	public IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException, TeamOperationCanceledException;

	/**
	 * Perform an operation.
	 * The operation should be provided with all the necessary information to perform the operation.
	 * This operation is "unguarded", thus no authorization should be performed.
	 *
	 * <p>
	 * Not part of general API.
	 * </p>
	 *
	 * @param operation contains the configuration information
	 * @return report about the operation.
	 * @throws <code>TeamRepositoryException</code> if an exception occurred in one of the advisors.
	 */
	public IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException;

	/**
	 * This is called whenever an event occurs for a Process Area,
	 * some content associated with one of it's configurations or one of it's products.
	 * The implementation should do whatever server side processing is necessary to do with those events.
	 *
	 * <p>Not part of general API.</p>
	 *
	 * @param event
	 * @param processArea
	 * @throws <code>IllegalArgumentException</code> if the event is not accepted.
	 */
	public void handleChangeEvent(IChangeEvent event, IProcessArea processArea) throws TeamRepositoryException;

	/**
	 * Get a process attachment by name. It this process doesn't
	 * contain an attachment with the provided name, then the parent
	 * process is used to resolve the attachment.
	 *
	 * @param processArea
	 * @param name
	 * @return the attachment
	 * @throws <code>IllegalArgumentException</code> if the name is <code>null</code>.
	 */
	public IProcessAttachment getProcessAttachment(IProcessArea processArea, String name) throws TeamRepositoryException;

	/**
	 * Get the full dictionary of process attachments.
	 * If some attachments are not overriden in this process, the ones from the
	 * parent process configurations are used.
	 *
	 * @return an array of process attachments
	 */
	public IProcessAttachment[] getProcessAttachments(IProcessArea processArea) throws TeamRepositoryException;

	/**
	 * Get the full dictionary of process attachments.
	 *
	 * @return an array of process attachments
	 */
	public IProcessAttachment[] getProcessAttacments(IProcessArea processArea) throws TeamRepositoryException;

	/**
	 * Return all the contributors part of the contributor list having the sepecified role.
	 * An exception will be thrown if the process specified by the process area handle
	 * does not contain all the roles specified in the input list.
	 *
	 * @param contributors the contributors to check
	 * @param processAreaHandle identifies the process to use
	 * @param roleIds the roles to look for
	 * @return the subset of contributors having the roles.
	 * @throws <code>IllegalArgumentException</code> if at least one the role specified is not defined in the process.
	 */
	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessAreaHandle processAreaHandle, String[] roleIds) throws TeamRepositoryException;
}
