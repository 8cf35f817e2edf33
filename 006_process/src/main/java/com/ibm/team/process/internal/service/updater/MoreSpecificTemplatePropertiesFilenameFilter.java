/*
 * Accepts any file whose name contains "template_", the locale string and an underscore; the
 * directory is ignored.
 */
package com.ibm.team.process.internal.service.updater;

import java.io.File;
import java.io.FilenameFilter;

public class MoreSpecificTemplatePropertiesFilenameFilter implements FilenameFilter {
	private String fLocaleString;

	public MoreSpecificTemplatePropertiesFilenameFilter(String localeString) {
		fLocaleString = localeString;
	}

	public boolean accept(File dir, String name) {
		// For locale "en", "template_en_US" matches but "template_en" does not, because the
		// trailing underscore is required.
		int indexOf = name.indexOf("template_" + fLocaleString + "_");
		if (indexOf == -1) {
			return false;
		}
		return true;
	}
}
