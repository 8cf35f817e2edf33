/*
 * Static logging helper: log writes a throwable and its message at error level to a
 * commons-logging logger named after this class.
 */
package com.ibm.team.process.internal.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Helpers of the process component's own code. */
public class InternalProcessCommon {

	private static final Log LOG = LogFactory.getLog(InternalProcessCommon.class);

	private InternalProcessCommon() {
	}

	public static void log(Throwable throwable) {
		LOG.error(throwable.getMessage(), throwable);
	}
}
