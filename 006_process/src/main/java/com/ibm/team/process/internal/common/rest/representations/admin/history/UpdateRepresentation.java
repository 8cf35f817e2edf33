/*
 * One updated value in a history detail, with old and new values, format and scope.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class UpdateRepresentation extends AbstractRepresentation {
	public String format;
	public String newValue;
	public String oldValue;
	public String scope;
}
