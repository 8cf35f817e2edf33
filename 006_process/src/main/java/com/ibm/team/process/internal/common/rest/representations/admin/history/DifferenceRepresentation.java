/*
 * One difference in a history detail, as a difference string and its scope.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class DifferenceRepresentation extends AbstractRepresentation {
	public String difference;
	public String scope;
}
