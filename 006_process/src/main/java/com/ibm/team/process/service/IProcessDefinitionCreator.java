package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

/**
 * <p>This interface is used to create a process definition.</p>
 * 
 * <p>In an instance of an implementation, its {@link #setProcessId(String)} is
 * invoked to set the identity and then {@link #create(ICreationContext)} is
 * called to create the definition. </p>
 * 
 * @see ICreationContext
 */
public interface IProcessDefinitionCreator {

	/**
	 * Sets the identity of the new process.
	 * @param processId  the identity of the new process
	 */
	public void setProcessId(String processId);
	
	/**
	 * Creates the {@link IProcessDefinition} for a process. 
	 * @param context  the process context used during the creation
	 * @return  the newly created {@link IProcessDefinition} for a process
	 * @throws TeamRepositoryException
	 */
	public IProcessDefinition create(ICreationContext context) throws TeamRepositoryException;
	
	/**
	 * Creates the {@link IProcessDefinition} for a process. 
	 * @param owningApplicationKey  the owningApplicationKey for the process.
	 * @param context  the process context used during the creation
	 * @return  the newly created {@link IProcessDefinition} for a process
	 * @throws TeamRepositoryException
	 */
	public IProcessDefinition create(String owningApplicationKey, ICreationContext context) throws TeamRepositoryException;
	
	/**
	 * The context used during the creation of a process definition item.
	 */
	public interface ICreationContext {
	
		/**
		 * Returns the process service.
		 * @return  the process service
		 */
		IProcessServerService getProcessService();
		
		/**
		 * Returns the content service.
		 * @return  the content service
		 */
		IContentService getContentService();
	}
}
