/*
 * Collects, through plain setters, where an advised operation's configuration was found: the
 * operation, whether the project configuration applied, the development line, the primary area's
 * permission info and the behavior's source. Nothing is checked, and fields left unset read back
 * as null or false.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;

/** Where the configuration of an advised operation came from. */
public class OperationConfigurationInfo implements IOperationConfigurationInfo {

	private String fOperationId;
	private boolean fProjectConfiguration;
	private String fDevelopmentLineItemUuid;
	/**
	 * Permission sources found in the primary area, each a ConfigurationSource with permitted
	 * actions.
	 */
	private OperationAreaInfo fPrimaryAreaInfo;
	/**
	 * Carries the area, role, content key and id, and a final flag of the behavior configuration.
	 */
	private ConfigurationSource fBehaviorSource;

	public String getOperationId() {
		return fOperationId;
	}

	public void setOperationId(String id) {
		fOperationId = id;
	}

	public boolean isProjectConfiguration() {
		return fProjectConfiguration;
	}

	public void setProjectConfiguration(boolean value) {
		fProjectConfiguration = value;
	}

	public String getDevelopmentLineItemUuid() {
		return fDevelopmentLineItemUuid;
	}

	public void setDevelopmentLineItemUuid(String uuid) {
		fDevelopmentLineItemUuid = uuid;
	}

	public OperationAreaInfo getPrimaryAreaInfo() {
		return fPrimaryAreaInfo;
	}

	public void setPrimaryAreaInfo(OperationAreaInfo info) {
		fPrimaryAreaInfo = info;
	}

	public ConfigurationSource getBehaviorSource() {
		return fBehaviorSource;
	}

	public void setBehaviorSource(ConfigurationSource source) {
		fBehaviorSource = source;
	}
}
