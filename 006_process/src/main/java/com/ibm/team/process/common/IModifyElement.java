package com.ibm.team.process.common;

/** A change of a configuration-data delta. */
public interface IModifyElement {

	/**
	 * The path of the element the change applies to.
	 */
	String getPath();
}
