package com.ibm.team.process.common;

/** An element of a process configuration (XML): a name, attributes and child elements. */
public interface IProcessConfigurationElement {

	String getName();

	/**
	 * The attribute value by name, as in the XML.
	 */
	String getAttribute(String name);

	IProcessConfigurationElement[] getChildren();
}
