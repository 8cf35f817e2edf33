/*
 * One change in the synchronization feed: item URL, its etag, the repeating method and
 * recursive-delete flag.
 */
package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class FeedEntryRepresentation extends AbstractRepresentation {
	public String eTag;
	public String method;
	public boolean recursively;
	public String url;
}
