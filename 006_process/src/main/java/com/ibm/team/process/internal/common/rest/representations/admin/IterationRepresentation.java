/*
 * Describes one iteration as strings plus an archived flag, linking to its parent, its timeline
 * and its child iterations by both full and short URLs.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class IterationRepresentation extends AbstractRepresentation {
	public String accessContext;
	public boolean archived;
	public String childrenIterationsUrl;
	public String endDate;
	public String id;
	public String label;
	public String parentShortUrl;
	public String parentUrl;
	public String shortUrl;
	public String startDate;
	public String timelineShortUrl;
	public String timelineUrl;
	public String url;
}
