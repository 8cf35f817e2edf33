/*
 * A plain data holder whose only content is an array of required features, each named by a single
 * feature string.
 */
package com.ibm.team.process.internal.common.rest.representations.event.gadgets;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ModulePrefsRepresentation extends AbstractRepresentation {
	public ModulePrefsRepresentation.RequireFeatureRepresentation[] requires;

	public static class RequireFeatureRepresentation {
		public String feature;
	}
}
