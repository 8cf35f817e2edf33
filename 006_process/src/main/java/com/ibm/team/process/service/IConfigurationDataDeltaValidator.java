package com.ibm.team.process.service;

import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Validator for deltas of process configuration data.
 */ 
public interface IConfigurationDataDeltaValidator {
	
	/**
	 * Validates the process configuration data delta. Implementation
	 * should throw {@link ProcessDataValidationException} in case of invalid
	 * process configuration data delta. 
	 * @param deltaElement  the process configuration data delta to validate
	 * @throws ProcessDataValidationException in case of invalid process data
	 * @throws TeamRepositoryException if the validation fails for another reason
	 */
	public void validateDelta(IConfigurationDataDeltaElement deltaElement) throws ProcessDataValidationException, TeamRepositoryException;

}
