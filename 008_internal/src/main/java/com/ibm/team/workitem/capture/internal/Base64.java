package com.ibm.team.workitem.capture.internal;

import java.nio.charset.StandardCharsets;

/**
 * Reads the launch settings, which are handed to the program as Base64-encoded system properties.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * @param name the system property
	 * @return the decoded value (UTF-8), or null when the property is not set
	 */
	public static String getDecodedSystemProperty(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			return null;
		}
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
		// instead of failing on them.
		return new String(java.util.Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
