package com.ibm.autopd.extract;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The groups (display name to value) kept from one matched log record, in the order added.
 */
public class MatchedInfo {
	private final Map groups = new LinkedHashMap();

	public void addGroup(String displayName, String value) {
		// A repeated display name replaces the value but keeps its first position.
		groups.put(displayName, value);
	}

	public Map getGroups() {
		return groups;
	}
}
