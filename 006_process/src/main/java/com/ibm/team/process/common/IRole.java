package com.ibm.team.process.common;

/** A role of a process: members are assigned roles, permissions are granted by role. */
public interface IRole {

	String getId();

	String getDescription();

	/** 0 for any number of members, 1 for a single one. */
	int getCardinality();
}
