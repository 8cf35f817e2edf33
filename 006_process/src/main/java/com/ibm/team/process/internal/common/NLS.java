package com.ibm.team.process.internal.common;

import java.text.MessageFormat;

/** Fills the {0}, {1}, ... of a message with the arguments. */
public class NLS {

	private NLS() {
	}

	public static String bind(String message, Object... args) {
		// Quotes are doubled so they print as they are; MessageFormat would otherwise begin quoted
		// text there and leave "can't {0}" unfilled.
		return MessageFormat.format(message.replace("'", "''"), args); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
