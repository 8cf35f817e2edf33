package com.ibm.team.process.common;

/** Sets an attribute of the element a modify element names. */
public interface ISetAttribute {

	/**
	 * The attribute to set; getValue gives its new value.
	 */
	String getAttributeName();

	String getValue();
}
