package com.ibm.team.process.common;

/** An item with a name and a description. */
public interface INamed {

	String getName();

	void setName(String name);

	/**
	 * There is no setter; the description is changed through its own setters.
	 */
	IDescription getDescription();
}
