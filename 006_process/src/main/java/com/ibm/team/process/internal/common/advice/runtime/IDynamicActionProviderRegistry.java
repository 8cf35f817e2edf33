package com.ibm.team.process.internal.common.advice.runtime;

/** The dynamic action providers contributed for operations. */
public interface IDynamicActionProviderRegistry {

	/**
	 * Providers for one operation identifier; the initializer prepares them.
	 */
	IDynamicActionProvider[] getDynamicActionProviders(String operationIdentifier, IDynamicActionProviderInitializer initializer);
}
