package com.ibm.team.process.common;

/** A configuration-data element of a project's process, by id. */
public interface IProcessConfigurationData {

	String getId();

	/**
	 * The child elements of this configuration-data element.
	 */
	IProcessConfigurationElement[] getElements();
}
