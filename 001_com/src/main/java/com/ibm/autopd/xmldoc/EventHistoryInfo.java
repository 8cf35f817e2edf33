package com.ibm.autopd.xmldoc;

import org.w3c.dom.Element;

/**
 * The fields of one update event of an event history (&lt;event-history&gt;) that filters and
 * groups use, read from the event's attributes id, action, update-type, start-time-stamp,
 * end-time-stamp and result. A missing attribute is an empty string.
 */
public class EventHistoryInfo {
	private final String id;
	private final String updateAction;
	private final String updateType;
	private final String startTimestamp;
	private final String endTimestamp;
	private final String result;

	/**
	 * getAttribute returns an empty string for an absent attribute, so no getter returns null.
	 * Timestamps stay unparsed text; action becomes updateAction and update-type becomes
	 * updateType.
	 */
	public EventHistoryInfo(Element event) {
		id = event.getAttribute("id");
		updateAction = event.getAttribute("action");
		updateType = event.getAttribute("update-type");
		startTimestamp = event.getAttribute("start-time-stamp");
		endTimestamp = event.getAttribute("end-time-stamp");
		result = event.getAttribute("result");
	}

	public String getId() { return id; }
	public String getUpdateAction() { return updateAction; }
	public String getUpdateType() { return updateType; }
	public String getStartTimestamp() { return startTimestamp; }
	public String getEndTimestamp() { return endTimestamp; }
	public String getResult() { return result; }
}
