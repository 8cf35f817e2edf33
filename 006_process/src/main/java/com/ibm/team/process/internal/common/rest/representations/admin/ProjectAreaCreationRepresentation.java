/*
 * Gathers what a new project area needs: text fields, a template id and locale, initial members
 * reusing MembersRepresentation, and a visibility whose access is a string.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProjectAreaCreationRepresentation extends AbstractRepresentation {
	public String description;
	public MembersRepresentation members;
	public String name;
	public String summary;
	public String templateId;
	public String templateLocale;
	public ProjectAreaCreationRepresentation.Visibility visibility;

	public static class Visibility {
		public String access;
	}
}
