package com.ibm.team.workitem.capture.internal;

/**
 * Message support of this program: fills the public static String fields of a messages class from
 * its properties bundle, and binds arguments into a message ({0}, {1}, ...).
 */
public class NLS extends org.eclipse.osgi.util.NLS {

	/**
	 * Protected so that messages classes can extend it.
	 */
	protected NLS() {
	}
}
