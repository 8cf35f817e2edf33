package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Helper;

/** One key-value record of a process area's team data (the value holds a member's roles). */
public class TeamDataRecord extends Helper {

	private String fKey;
	private String fValue;

	/**
	 * Leaves key and value null. The key has no setter, so it is fixed once constructed.
	 */
	public TeamDataRecord() {
	}

	public TeamDataRecord(String key, String value) {
		fKey = key;
		fValue = value;
	}

	public String getKey() {
		return fKey;
	}

	public String getValue2() {
		return fValue;
	}

	public void setValue2(String value) {
		fValue = value;
	}
}
