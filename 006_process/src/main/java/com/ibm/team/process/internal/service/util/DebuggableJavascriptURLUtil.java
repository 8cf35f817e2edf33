package com.ibm.team.process.internal.service.util;

/**
 * Helper to construct URLs that can be served in a Javascript debuggable form. 
 */
public class DebuggableJavascriptURLUtil {
	
	/** System properties key */
	private static final String DEBUG_FLAG = "com.ibm.team.process.debugEmbeddedJavascript"; //$NON-NLS-1$
	
	/**
	 * Add parameters to the URL to cause the embedded Javascript to be served in a easily-readable debuggable form.  
	 * @param url
	 */
	public static void addDebugParameters(StringBuffer url) {
		String debug = System.getProperty(DEBUG_FLAG);
		if (Boolean.valueOf(debug)) {
			// Starts with "&", so the URL must already contain a query string.
			url.append("&debug=true&dojoDebug=true");	
		}		
	}
}
