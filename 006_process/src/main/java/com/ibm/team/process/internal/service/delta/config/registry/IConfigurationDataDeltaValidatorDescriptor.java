/*
 * Contract the reader indexes: the configuration data id a validator covers, and access to the
 * validator instance, which may fail with CoreException.
 */
package com.ibm.team.process.internal.service.delta.config.registry;

import com.ibm.team.process.service.IConfigurationDataDeltaValidator;

import org.eclipse.core.runtime.CoreException;

public interface IConfigurationDataDeltaValidatorDescriptor {
	public String getSupportedDataId();

	public IConfigurationDataDeltaValidator getImplementation() throws CoreException;
}
