/*
 * Lists project administrators by URL only.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProjectAdminsRepresentation extends AbstractRepresentation {
	public UserRepresentation[] users;

	/**
	 * Shadows the top-level UserRepresentation within this class, so each entry in users holds
	 * only a URL.
	 */
	public static class UserRepresentation {
		public String url;
	}
}
