package com.ibm.team.process.common;

/** Changes to a provider's configuration-data element. */
public interface IConfigurationDataDeltaElement {

	String getConfigurationDataId();

	/**
	 * One modify element per change to the element the id names.
	 */
	IModifyElement[] getModifyElements();
}
