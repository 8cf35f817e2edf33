package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Internal extension of {@link IServerProcess}.
 */
public interface IInternalServerProcess extends IServerProcess
{
	/**
	 * Get the process provider name.
	 * 
	 * @return the provider name
	 * @throws TeamRepositoryException
	 */	
	public String getProcessProviderName() throws TeamRepositoryException;

	/**
	 * Get the process provider URL.
	 * 
	 * @return the provider URL
	 * @throws TeamRepositoryException
	 */	
	public String getProcessProviderURL() throws TeamRepositoryException;

    /**
     * Determine if the process provider is final, and hence usable at runtime.
     * 
     * @return true if the process provider is final
     * @throws TeamRepositoryException
     */
    public boolean isProcessProviderFinal(String configDataId) throws TeamRepositoryException;

    /**
     * Determines if a particular process configuration
     * data is using or planning to use process rules based on the delta of
     * team area items.
     * 
     * @param configDataId the process configuration data Id
     * @return true if any item-delta based rules are in use
     * @throws TeamRepositoryException
     */
    public boolean isProcessConfigurationDataUsingDeltas(String configDataId) throws TeamRepositoryException;

}
