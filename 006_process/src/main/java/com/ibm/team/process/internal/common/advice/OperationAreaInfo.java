/*
 * Records one area's item id, whether that area is a team area, and the permission sources found
 * there.
 */
package com.ibm.team.process.internal.common.advice;

/** The permission sources found for an operation in one process area. */
public class OperationAreaInfo {

	private String fAreaItemUuid;
	private boolean fAreaIsTeamArea;
	/**
	 * Starts empty rather than null; the setter stores the given array without copying.
	 */
	private PermissionSource[] fPermissionSources = new PermissionSource[0];

	public String getAreaItemUuid() {
		return fAreaItemUuid;
	}

	public void setAreaItemUuid(String uuid) {
		fAreaItemUuid = uuid;
	}

	public boolean isAreaIsTeamArea() {
		return fAreaIsTeamArea;
	}

	public void setAreaIsTeamArea(boolean value) {
		fAreaIsTeamArea = value;
	}

	public PermissionSource[] getPermissionSources() {
		return fPermissionSources;
	}

	public void setPermissionSources(PermissionSource[] sources) {
		fPermissionSources = sources;
	}
}
