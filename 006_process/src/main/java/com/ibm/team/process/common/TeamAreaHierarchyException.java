package com.ibm.team.process.common;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Thrown when a change would break the team area tree (a cycle, an unknown area). */
public class TeamAreaHierarchyException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message says which change to the tree was refused.
	 */
	public TeamAreaHierarchyException(String message) {
		super(message);
	}
}
