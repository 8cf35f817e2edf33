/*
 * Describes one timeline with string dates and two flags, archived and projectTimeline; both
 * default to false, so an unset timeline reads as not archived and not a project timeline.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TimelineRepresentation extends AbstractRepresentation {
	public String accessContext;
	public boolean archived;
	public String endDate;
	public String id;
	public String iterationsUrl;
	public String label;
	public String modified;
	public String projectAreaUrl;
	public boolean projectTimeline;
	public String shortUrl;
	public String startDate;
	public String url;
}
