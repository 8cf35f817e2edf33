package com.ibm.autopd.utils.sharedelements;

/**
 * A piece of label text: plain text, or the text of a hyperlink with its link.
 */
public class HyperLinkTextToken {
	public static final int TEXT = 0;
	public static final int HYPERLINK = 1;

	private final int type;
	private final String text;
	private final String link;

	/**
	 * Any type other than HYPERLINK is printed as plain text by toString.
	 */
	public HyperLinkTextToken(int type, String text, String link) {
		this.type = type;
		this.text = text;
		this.link = link;
	}

	public int getType() { return type; }
	public String getText() { return text; }
	public String getLink() { return link; }

	/** Plain text as is; a hyperlink as "text (link)". */
	public String toString() {
		// Example: text "Help" with link "help.html" prints as "Help (help.html)".
		return type == HYPERLINK ? text + " (" + link + ")" : text;
	}
}
