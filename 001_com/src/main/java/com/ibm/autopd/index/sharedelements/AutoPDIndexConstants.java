package com.ibm.autopd.index.sharedelements;

/**
 * Element and attribute names of archive index instructions and of the archive index.
 */
public class AutoPDIndexConstants {
	/**
	 * These must equal the names in the instruction files exactly, case included.
	 */
	public static final String archiveIndex = "archiveIndex";
	public static final String fileList = "fileList";
	public static final String category = "category";
	public static final String file = "file";
	public static final String fileDescription = "fileDescription";
	public static final String fileName = "fileName";
	public static final String fileTags = "fileTags";
}
