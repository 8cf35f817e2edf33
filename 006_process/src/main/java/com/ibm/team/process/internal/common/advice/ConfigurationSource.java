package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.IProcessArea;

/**
 * Where a configuration was found: the process area (or its item id, when the area is a remote
 * provider's), the role, and the content (key and id) it was read from.
 */
public class ConfigurationSource {

	/**
	 * Set either the area or, when only its item id is known, fSourceAreaItemUuid; the other stays
	 * null.
	 */
	private IProcessArea fSourceArea;
	private String fSourceAreaItemUuid;
	private boolean fAreaIsTeamArea;
	/**
	 * No setter validates, and every field stays null or false until set.
	 */
	private String fRoleId;
	private String fContentKey;
	private String fContentUuid;
	private boolean fFinal;

	public IProcessArea getSourceArea() {
		return fSourceArea;
	}

	public void setSourceArea(IProcessArea area) {
		fSourceArea = area;
	}

	public String getSourceAreaItemUuid() {
		return fSourceAreaItemUuid;
	}

	public void setSourceAreaItemUuid(String uuid) {
		fSourceAreaItemUuid = uuid;
	}

	public boolean isAreaIsTeamArea() {
		return fAreaIsTeamArea;
	}

	public void setAreaIsTeamArea(boolean value) {
		fAreaIsTeamArea = value;
	}

	public String getRoleId() {
		return fRoleId;
	}

	public void setRoleId(String roleId) {
		fRoleId = roleId;
	}

	public String getContentKey() {
		return fContentKey;
	}

	public void setContentKey(String key) {
		fContentKey = key;
	}

	public String getContentUuid() {
		return fContentUuid;
	}

	public void setContentUuid(String uuid) {
		fContentUuid = uuid;
	}

	public boolean isFinal() {
		return fFinal;
	}

	public void setFinal(boolean value) {
		fFinal = value;
	}
}
