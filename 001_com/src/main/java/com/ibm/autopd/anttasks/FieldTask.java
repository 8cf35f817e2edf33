package com.ibm.autopd.anttasks;

/**
 * A field nested in an input dialog task (&lt;fieldtask&gt;). The type is one of prompt, label,
 * plaintext, textarea, password, filebrowser, selectlist or editableselectlist; name is the Ant
 * property that receives the value. List items and their shown details are comma-separated.
 */
public class FieldTask {
	private String name;
	private String type;
	private String label;
	private String bundle;
	private String initialValue;
	/**
	 * The answer taken; on the console an empty answer falls back to initialValue, or "" when that
	 * is null.
	 */
	private String value;
	private String[] listItems;
	private String[] listDetailsItems;
	private String accessibilityName;
	private String accessibilityDesc;
	/**
	 * 0 when not set.
	 */
	private int width;
	private int height;
	private boolean wordWrap;
	private boolean startNewLine;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getBundle() { return bundle; }
	public void setBundle(String bundle) { this.bundle = bundle; }
	public String getInitialValue() { return initialValue; }
	public void setInitialValue(String initialValue) { this.initialValue = initialValue; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String[] getListItems() { return listItems; }
	/**
	 * String.split drops trailing empty items ("a,b," gives a and b) and trims nothing, so "a, b"
	 * gives "a" and " b".
	 */
	public void setListItems(String items) { listItems = items.split(","); }
	/** Without details, the items themselves are shown. */
	public String[] getListDetailsItems() { return listDetailsItems != null ? listDetailsItems : listItems; }
	/**
	 * Split the same way as the list items.
	 */
	public void setListDetailsItems(String items) { listDetailsItems = items.split(","); }
	public String getAccessibilityName() { return accessibilityName; }
	public void setAccessibilityName(String accessibilityName) { this.accessibilityName = accessibilityName; }
	public String getAccessibilityDesc() { return accessibilityDesc; }
	public void setAccessibilityDesc(String accessibilityDesc) { this.accessibilityDesc = accessibilityDesc; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public boolean getWordWrap() { return wordWrap; }
	public void setWordWrap(boolean wordWrap) { this.wordWrap = wordWrap; }
	public boolean getStartNewLine() { return startNewLine; }
	public void setStartNewLine(boolean startNewLine) { this.startNewLine = startNewLine; }
}
