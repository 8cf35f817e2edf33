/*
 * Groups the changes of one history detail into five arrays, additions, removals, updates,
 * differences and custom changes, beside its label, type, URL and a deferred string.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class HistoryDetailRepresentation extends AbstractRepresentation {
	public AddRepresentation[] additions;
	public CustomChangeRepresentation[] customChanges;
	public String deferred;
	public DifferenceRepresentation[] differences;
	public String label;
	public RemoveRepresentation[] removals;
	public String type;
	public UpdateRepresentation[] updates;
	public String url;
}
