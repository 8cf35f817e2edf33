package com.ibm.autopd.index.sharedelements;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A file entry together with its category, matching zip entry names by its file name glob. A glob
 * without "/" is matched against the last part of the entry name only.
 */
public class FileFilterObject {
	private final String category;
	private final FileElement fileElement;
	private final Pattern pattern;

	public FileFilterObject(String category, FileElement fileElement) throws MalformedPatternException {
		this.category = category;
		this.fileElement = fileElement;
		// Compiled once; a malformed glob fails the constructor.
		this.pattern = new GlobCompiler().compile(fileElement.getFileName());
	}

	public boolean matches(String entryName) {
		String name = entryName;
		if (fileElement.getFileName().indexOf('/') == -1)
			name = entryName.substring(entryName.lastIndexOf('/') + 1);
		// The whole name has to match, not only a part of it.
		return new Perl5Matcher().matches(name, pattern);
	}

	public String getCategory() { return category; }
	public FileElement getFileElement() { return fileElement; }
}
