package com.ibm.team.process.common;

/** Removes an attribute of the element a modify element names. */
public interface IRemoveAttribute {

	/**
	 * The name of the attribute to remove.
	 */
	String getAttributeName();
}
