/*
 * Carries only the URL of the project area management resource.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProjectAreasManagementRepresentation extends AbstractRepresentation {
	public String url;
}
