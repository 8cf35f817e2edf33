/*
 * Holds one administrator as two strings: its own URL and its user's URL.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class AdminRepresentation extends AbstractRepresentation {
	public String url;
	public String userUrl;
}
