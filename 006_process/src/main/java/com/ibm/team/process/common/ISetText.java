package com.ibm.team.process.common;

/** Sets the text of the element a modify element names. */
public interface ISetText {

	/**
	 * The new text of the element.
	 */
	String getValue();
}
