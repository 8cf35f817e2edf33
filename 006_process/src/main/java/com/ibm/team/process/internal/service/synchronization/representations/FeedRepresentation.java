/*
 * A synchronization feed as exchanged: its entries and an updated value held as a string.
 */
package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class FeedRepresentation extends AbstractRepresentation {
	public FeedEntryRepresentation[] feedEntries;
	public String updated;
}
