/*
 * One page of history: its entries, an error object, its own URL and the URLs of the previous and
 * next pages.
 */
package com.ibm.team.process.internal.common.rest.representations.admin.history;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class HistoryRepresentation extends AbstractRepresentation {
	public HistoryErrorRepresentation error;
	public HistoryEntryRepresentation[] historyEntries;
	public String nextPageUrl;
	public String previousPageUrl;
	public String url;
}
