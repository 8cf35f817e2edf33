package com.ibm.team.process.internal.common.service;

import java.util.List;

/** The extensions (configuration points, advisors, participants, event handlers) a client may read. */
public interface IProcessExtensionData {

	/**
	 * The configuration elements of an extension point id. The list is untyped.
	 */
	List getConfigurationElements(String extensionPoint);

	void setConfigurationElements(String extensionPoint, List elements);
}
