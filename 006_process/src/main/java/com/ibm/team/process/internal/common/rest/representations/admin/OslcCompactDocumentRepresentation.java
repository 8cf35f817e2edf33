/*
 * Nested form of a compact document: the compact object holds title, about and icon, and each
 * preview sits deeper, so a preview URI is reached as compact, then largePreview or smallPreview,
 * then preview, then document, then previewUri.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class OslcCompactDocumentRepresentation extends AbstractRepresentation {
	public OslcCompactDocumentRepresentation.OslcCompact compact;

	public static class OslcCompact {
		public String about;
		public OslcCompactDocumentRepresentation.OslcCompact.IconElement icon;
		public OslcCompactDocumentRepresentation.OslcCompact.LargePreview largePreview;
		public OslcCompactDocumentRepresentation.OslcCompact.SmallPreview smallPreview;
		public String title;

		public static class IconElement {
			public String iconUri;
		}

		/**
		 * LargePreview and SmallPreview each have the same single field and both point to the
		 * shared PreviewElement type.
		 */
		public static class LargePreview {
			public OslcCompactDocumentRepresentation.OslcCompact.PreviewElement preview;
		}

		public static class PreviewElement {
			public OslcCompactDocumentRepresentation.OslcCompact.PreviewElement.Document document;
			public String initial_height;
			public String preferred_height;
			public String preferred_width;

			/**
			 * Every level of that chain starts null, so a reader must check each link before
			 * reading previewUri.
			 */
			public static class Document {
				public String previewUri;
			}
		}

		public static class SmallPreview {
			public OslcCompactDocumentRepresentation.OslcCompact.PreviewElement preview;
		}
	}
}
