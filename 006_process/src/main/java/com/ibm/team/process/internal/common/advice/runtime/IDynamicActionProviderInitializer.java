package com.ibm.team.process.internal.common.advice.runtime;

/** Hands a dynamic action provider what it needs before it computes actions. */
public interface IDynamicActionProviderInitializer {

	/**
	 * Called with a provider so it is prepared before computeActions.
	 */
	void initialize(IDynamicActionProvider provider);
}
