package com.ibm.autopd.xmldoc;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The fields of one CommonBaseEvent element that filters and groups use: the creationTime and
 * severity attributes, the situation's categoryName and the msgDataElement's msgId text. A missing
 * field is an empty string.
 */
public class CBEInfo {
	private final String timestamp;
	private final String severity;
	private final String sitCat;
	private final String msgId;

	public CBEInfo(Element cbe) {
		// getAttribute returns an empty string for a missing attribute, which gives the empty
		// defaults.
		timestamp = cbe.getAttribute("creationTime");
		severity = cbe.getAttribute("severity");
		// getElementsByTagName searches all descendants in document order, so the first match at
		// any depth is used.
		NodeList situations = cbe.getElementsByTagName("situation");
		sitCat = situations.getLength() > 0 ? ((Element) situations.item(0)).getAttribute("categoryName") : "";
		NodeList msgIds = cbe.getElementsByTagName("msgId");
		// Only the msgId text is trimmed; attribute values are kept as they stand.
		msgId = msgIds.getLength() > 0 ? msgIds.item(0).getTextContent().trim() : "";
	}

	public String getTimestamp() { return timestamp; }
	public String getSeverity() { return severity; }
	public String getSitCat() { return sitCat; }
	public String getMsgId() { return msgId; }
}
