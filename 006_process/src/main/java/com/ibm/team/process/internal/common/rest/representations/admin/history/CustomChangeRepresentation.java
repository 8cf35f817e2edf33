/*
 * One custom change in a history detail: old and new values, a difference, a title, list items,
 * and format and scope strings.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

import java.util.List;

public class CustomChangeRepresentation extends AbstractRepresentation {
	public String difference;
	public String format;
	public ListItemRepresentation[] listItems;
	public String newValue;
	public String oldValue;
	public String scope;
	public String title;
}
