/*
 * Describes a gadget specification: module prefs, one user pref and content. The nested
 * ContentRepresentation holds href, type and view, and is a separate type from the enterprise
 * package's ContentRepresentation.
 */
package com.ibm.team.process.internal.common.rest.representations.event.gadgets;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class GadgetSpecificationRepresentation extends AbstractRepresentation {
	public ContentRepresentation content;
	public ModulePrefsRepresentation modulePrefs;
	public UserPrefRepresentation userPref;

	public static class ContentRepresentation {
		public String href;
		public String type;
		public String view;
	}
}
