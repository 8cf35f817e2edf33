/*
 * Flat form of a compact rendering: a title and about string, an icon and two previews, each kept
 * in a small nested holder of string fields.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class CompactRenderingRepresentation extends AbstractRepresentation {
	public String about;
	public CompactRenderingRepresentation.IconElement icon;
	public CompactRenderingRepresentation.PreviewElement largePreview;
	public CompactRenderingRepresentation.PreviewElement smallPreview;
	public String title;

	public static class IconElement {
		public String iconUri;
	}

	public static class PreviewElement {
		/**
		 * Height and width values are strings, so any numeric use must parse them first.
		 */
		public String initial_height;
		public String preferred_height;
		public String preferred_width;
		public String previewUri;
	}
}
