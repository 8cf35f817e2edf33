package com.ibm.team.process.common;

/** Key-value data a process area keeps for its members (their role assignments). */
public interface ITeamData {

	/**
	 * The value stored under the key, for example a member's role assignments.
	 */
	String getValue(String key);

	void setValue(String key, String value);
}
