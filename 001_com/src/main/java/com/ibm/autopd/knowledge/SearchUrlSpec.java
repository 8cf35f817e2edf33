/*
 * Holds the pieces of one search site entry as plain settable fields; query terms accumulate in
 * insertion order in one Vector, with each term's type and value joined into a single string by a
 * fixed separator.
 */
package com.ibm.autopd.knowledge;

import java.util.Vector;

/**
 * A search site: host, page, shown name and the query terms (each kept as "name$$!!$$value").
 */
public class SearchUrlSpec {
	private String hostName;
	private String hostPage;
	private String presentationString;
	private final Vector trailingTerms = new Vector();

	public String getHostName() { return hostName; }
	public void setHostName(String hostName) { this.hostName = hostName; }
	public String getHostPage() { return hostPage; }
	public void setHostPage(String hostPage) { this.hostPage = hostPage; }
	public String getPresentationString() { return presentationString; }
	public void setPresentationString(String presentationString) { this.presentationString = presentationString; }

	public void addTrailingTerm(String termType, String termValue) {
		// For example, ("lang", "en") is stored as "lang$$!!$$en".
		trailingTerms.add(termType + "$$!!$$" + termValue);
	}

	public Vector getTrailingTerms() {
		return trailingTerms;
	}
}
