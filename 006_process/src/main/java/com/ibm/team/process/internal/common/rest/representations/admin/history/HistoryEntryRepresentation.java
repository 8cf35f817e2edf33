/*
 * One history entry: who and when as strings, and the details recorded for it.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class HistoryEntryRepresentation extends AbstractRepresentation {
	public String date;
	public HistoryDetailRepresentation[] historyDetails;
	public String userName;
}
