/*
 * Wraps team areas; also serves as TeamAreaRepresentation.children, forming the nested tree.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TeamAreasRepresentation extends AbstractRepresentation {
	public TeamAreaRepresentation[] teamAreas;
}
