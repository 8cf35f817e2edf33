/*
 * Wraps an array of project areas, each in the annotated ProjectAreaRepresentation form, though
 * this wrapper has no RDF annotations itself.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProjectAreasRepresentation extends AbstractRepresentation {
	public ProjectAreaRepresentation[] projectAreas;
}
