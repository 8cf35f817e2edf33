/*
 * Describes one process template by id, name and URL, plus one LocaleElement per available locale.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TemplateRepresentation extends AbstractRepresentation {
	public TemplateRepresentation.LocaleElement[] availableLocales;
	public String id;
	public String name;
	public String url;

	/**
	 * Each locale entry pairs a locale id with a process name and summary.
	 */
	public static class LocaleElement {
		public String id;
		public String processName;
		public String processSummary;
	}
}
