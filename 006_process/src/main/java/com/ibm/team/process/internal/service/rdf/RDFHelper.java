/*
 * Maps between HTTP content types and the RDF language names used by the model writers, and picks
 * a language from a request's Accept header. Two static maps, filled once at class load, hold the
 * pairings in each direction. They are not symmetric: both turtle content types map to TURTLE,
 * while TURTLE maps back only to text/turtle.
 */
package com.ibm.team.process.internal.service.rdf;

import com.ibm.team.jfs.app.http.util.MediaRange;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RDFHelper {
	public static final String RDF_XML = "RDF/XML"; //$NON-NLS-1$
	public static final String RDF_TURTLE = "TURTLE"; //$NON-NLS-1$
	public static final String RDF_N3 = "N3"; //$NON-NLS-1$
	
	public static final String CONTENT_TYPE_RDF = "application/rdf+xml"; //$NON-NLS-1$
	public static final String CONTENT_TYPE_TURTLE = "text/turtle"; //$NON-NLS-1$
	public static final String CONTENT_TYPE_TURTLE_PROV = "application/x-turtle"; //$NON-NLS-1$
	public static final String CONTENT_TYPE_N3 = "text/rdf+n3"; //$NON-NLS-1$
	
	private static Map<String, String> contentTypeToRdf;
	private static Map<String, String> rdfToContentType;

	static {
		contentTypeToRdf = new HashMap<String, String>();
		contentTypeToRdf.put(CONTENT_TYPE_RDF, RDF_XML);
		contentTypeToRdf.put(CONTENT_TYPE_TURTLE, RDF_TURTLE);
		contentTypeToRdf.put(CONTENT_TYPE_TURTLE_PROV, RDF_TURTLE);
		contentTypeToRdf.put(CONTENT_TYPE_N3, RDF_N3);
		
		rdfToContentType = new HashMap<String, String>();
		rdfToContentType.put(RDF_XML, CONTENT_TYPE_RDF);
		rdfToContentType.put(RDF_TURTLE, CONTENT_TYPE_TURTLE);
		rdfToContentType.put(RDF_N3, CONTENT_TYPE_N3);
	}
	
	public static String getRdfLanguage(HttpServletRequest request) {
		String accept = request.getHeader("Accept"); //$NON-NLS-1$

		if (accept != null) {
			MediaRange[] ranges = MediaRange.parse(accept);

			// Ranges are tried in the order MediaRange.parse yields them, and the first known type
			// wins. For example, an unknown type followed by text/turtle gives TURTLE.
			for (MediaRange range : ranges) {
				String rdfLanguage = contentTypeToRdf.get(range.getType());
				if (rdfLanguage != null) {
					return rdfLanguage;
				}
			}
		}
		
		// Reached when there is no Accept header or none of its types is known.
		return null;
	}
	
	public static String getContentType(String rdfLanguage) {
		return rdfToContentType.get(rdfLanguage);
	}
	
	public static String getRdfLanguage(String contentType) {
		return contentTypeToRdf.get(contentType);
	}
}
