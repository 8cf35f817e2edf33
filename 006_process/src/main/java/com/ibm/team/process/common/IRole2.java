package com.ibm.team.process.common;

/** A role with a display name and label. */
public interface IRole2 extends IRole {

	/**
	 * The name the role is shown by; getId stays the key.
	 */
	String getRoleName();

	String getRoleLabel();
}
