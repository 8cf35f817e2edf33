package com.ibm.autopd.extract;

import java.util.Properties;

/**
 * A named set of log files and its settings (directory, filtering).
 */
public class FileSetInfo {
	/**
	 * Only the regular files directly in this directory form the set.
	 */
	public static final String FILESET_DIR = "fileset.dir";
	/** "true" keeps only the most recently modified file of the set. */
	public static final String FILTER_BY_LATEST_TIME = "filter.by.latest.time";

	private String fileSetName;
	/**
	 * Unset keys give null; filter.by.latest.time counts only when "true" in any case.
	 */
	private final Properties properties = new Properties();

	public String getFileSetName() { return fileSetName; }
	public void setFileSetName(String fileSetName) { this.fileSetName = fileSetName; }
	public String getProperty(String key) { return properties.getProperty(key); }
	public void setProperty(String key, String value) { properties.setProperty(key, value); }
}
