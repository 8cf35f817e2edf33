package com.ibm.autopd.extract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The matched records of an analysis, collected per output name, each output with its format.
 */
public class FileAnalysisOutput {
	/**
	 * Insertion order: outputs keep the order they were first added in.
	 */
	private final Map contents = new LinkedHashMap();
	private final Map formats = new LinkedHashMap();

	public void addContent(String outputName, String formatName, MatchedInfo matchedInfo) {
		Vector v = (Vector) contents.get(outputName);
		if (v == null) {
			v = new Vector();
			contents.put(outputName, v);
		}
		v.add(matchedInfo);
		// The last format given for an output name wins.
		formats.put(outputName, formatName);
	}

	/** Output name to the Vector of its MatchedInfo, in the order the outputs were first added. */
	public Map getContents() {
		return contents;
	}

	public String getFormatName(String outputName) {
		return (String) formats.get(outputName);
	}
}
