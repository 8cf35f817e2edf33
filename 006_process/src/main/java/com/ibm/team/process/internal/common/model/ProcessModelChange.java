package com.ibm.team.process.internal.common.model;

/** A change of a model's source text: replace the text from start to end offset with the new XML. */
public class ProcessModelChange {

	private final int fStartOffset;
	private final int fEndOffset;
	private final String fXMLSourceChange;

	/**
	 * Offsets are stored as given; nothing checks their order or range against any text.
	 */
	public ProcessModelChange(int startOffset, int endOffset, String xmlSourceChange) {
		fStartOffset = startOffset;
		fEndOffset = endOffset;
		fXMLSourceChange = xmlSourceChange;
	}

	public int getStartOffset() {
		return fStartOffset;
	}

	public int getEndOffset() {
		return fEndOffset;
	}

	public String getXMLSourceChange() {
		return fXMLSourceChange;
	}
}
