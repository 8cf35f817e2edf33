/*
 * Parses archive index instructions into a category list and an ordered list of glob filters;
 * match then checks an entry name against those filters in that order. Calling parseFileDirectives
 * again appends to both lists.
 */
package com.ibm.autopd.index.sharedelements;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads archive index instructions, such as
 * &lt;archiveIndex&gt;&lt;fileList category="logs"&gt;&lt;file fileName="*.log"
 * fileDescription="..." fileTags="..."/&gt;&lt;/fileList&gt;&lt;/archiveIndex&gt;, and finds the
 * first file entry that matches a zip entry name.
 */
public class FileInfoExtractorProcessor {
	private final Vector fileList = new Vector();
	private final Vector filters = new Vector();

	public void parseFileDirectives(String instructionsFile) throws Exception {
		NodeList lists = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(instructionsFile))
				.getElementsByTagName(AutoPDIndexConstants.fileList);
		// fileList elements and their file children are read in document order, and that order
		// decides which filter wins in match.
		for (int i = 0; i < lists.getLength(); i++) {
			Element list = (Element) lists.item(i);
			// A missing category stays null in the category list but becomes an empty string on
			// the filters. Missing file attributes read as empty strings under DOM rules.
			String category = list.hasAttribute(AutoPDIndexConstants.category) ? list.getAttribute(AutoPDIndexConstants.category) : null;
			fileList.add(new FileListElement(category));
			NodeList files = list.getElementsByTagName(AutoPDIndexConstants.file);
			for (int j = 0; j < files.getLength(); j++) {
				Element file = (Element) files.item(j);
				FileElement element = new FileElement(file.getAttribute(AutoPDIndexConstants.fileName),
						file.getAttribute(AutoPDIndexConstants.fileDescription), file.getAttribute(AutoPDIndexConstants.fileTags));
				filters.add(new FileFilterObject(category == null ? "" : category, element));
			}
		}
	}

	public Vector getFileList() {
		return fileList;
	}

	/** The first file entry whose pattern matches the entry name, or null. */
	public FileFilterObject match(String entryName) {
		// The first match wins, so a broad pattern listed early hides later, narrower ones.
		for (Iterator it = filters.iterator(); it.hasNext();) {
			FileFilterObject filter = (FileFilterObject) it.next();
			if (filter.matches(entryName))
				return filter;
		}
		return null;
	}
}
