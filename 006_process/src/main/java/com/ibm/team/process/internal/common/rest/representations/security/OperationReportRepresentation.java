/*
 * Reports on an operation: an overall status string, whether each action is allowed, license
 * information with a granted flag and message, and the preconditions. Its precondition class
 * matches the runtime behavior one except that it has no optional flag, only the overrulable flag.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class OperationReportRepresentation extends AbstractRepresentation {
	public OperationReportRepresentation.ActionPermission[] actionPermissions;
	public OperationReportRepresentation.LicenseInfo licenseInfo;
	public String overallStatus;
	public OperationReportRepresentation.PreconditionRepresentation[] preconditions;

	public static class ActionPermission {
		public String actionId;
		public boolean allowed;
	}

	public static class LicenseInfo {
		public boolean granted;
		public String message;
	}

	public static class PreconditionRepresentation {
		public String configurationXML;
		public String description;
		public String id;
		public String name;
		public boolean overrulable;
	}
}
