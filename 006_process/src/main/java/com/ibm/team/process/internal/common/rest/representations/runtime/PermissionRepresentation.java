/*
 * Describes the permissions one source grants: the source they were read from, whether they are
 * final, and the permitted actions, each named only by an action id.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class PermissionRepresentation extends AbstractRepresentation {
	public boolean isFinal;
	public ConfigurationSourceRepresentation permissionSource;
	public PermissionRepresentation.Action[] permittedActions;

	public static class Action {
		public String actionId;
	}
}
