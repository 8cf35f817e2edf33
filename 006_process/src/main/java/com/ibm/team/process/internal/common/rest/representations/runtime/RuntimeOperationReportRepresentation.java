/*
 * Pairs the behavior configured for an operation with the array of permission representations that
 * apply to it.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RuntimeOperationReportRepresentation extends AbstractRepresentation {
	public BehaviorRepresentation behavior;
	public PermissionRepresentation[] permissions;
}
