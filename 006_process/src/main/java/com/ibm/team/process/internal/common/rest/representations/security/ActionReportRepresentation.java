/*
 * Reports for each action id whether it is allowed, alongside one overall status string covering
 * the whole report.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ActionReportRepresentation extends AbstractRepresentation {
	public ActionReportRepresentation.ActionPermission[] actionPermissions;
	public String overallStatus;

	public static class ActionPermission {
		public String actionId;
		public boolean allowed;
	}
}
