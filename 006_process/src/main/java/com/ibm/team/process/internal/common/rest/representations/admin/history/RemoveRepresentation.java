/*
 * One removed value in a history detail, with the same format, scope and value fields as
 * AddRepresentation.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RemoveRepresentation extends AbstractRepresentation {
	public String format;
	public String scope;
	public String value;
}
