package com.ibm.autopd.shared.core;

import java.util.logging.Logger;

/**
 * The logger that every autopd class writes its trace and errors to.
 */
public class SharedLogger {
	/**
	 * Public and not final, so replacing it changes the logger for every class that reads it
	 * later.
	 */
	public static Logger logger = Logger.getLogger("com.ibm.autopd");
}
