package com.ibm.autopd.utils.sharedelements;

/**
 * One line of a broken label: its text and its start and end offsets in the label.
 */
public class HyperLinkBreakObject {
	private final String text;
	private final int start;
	private final int end;

	/**
	 * Stored as given; nothing checks that start does not exceed end or that the offsets fit the
	 * text.
	 */
	public HyperLinkBreakObject(String text, int start, int end) {
		this.text = text;
		this.start = start;
		this.end = end;
	}

	public String getText() { return text; }
	public int getStart() { return start; }
	public int getEnd() { return end; }
}
