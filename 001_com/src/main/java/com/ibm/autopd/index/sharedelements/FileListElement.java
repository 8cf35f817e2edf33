package com.ibm.autopd.index.sharedelements;

/**
 * A category of the archive index instructions (&lt;fileList category="..."&gt;).
 */
public class FileListElement {
	private final String category;

	public FileListElement(String category) {
		// Null when the fileList element has no category attribute.
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
}
