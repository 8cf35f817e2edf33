package com.ibm.autopd.index.sharedelements;

/**
 * A file entry of the archive index instructions: a file name pattern with its description and
 * tags.
 */
public class FileElement {
	/**
	 * A missing attribute arrives as "", since DOM getAttribute returns an empty string for it.
	 */
	private final String fileName;
	private final String fileDescription;
	private final String fileTags;

	public FileElement(String fileName, String fileDescription, String fileTags) {
		this.fileName = fileName;
		this.fileDescription = fileDescription;
		this.fileTags = fileTags;
	}

	public String getFileName() { return fileName; }
	public String getFileDescription() { return fileDescription; }
	public String getFileTags() { return fileTags; }
}
