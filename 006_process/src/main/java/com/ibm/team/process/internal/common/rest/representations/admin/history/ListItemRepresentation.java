/*
 * One list item of a custom change, with text, details and format strings.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ListItemRepresentation extends AbstractRepresentation {
	public String details;
	public String format;
	public String text;
}
