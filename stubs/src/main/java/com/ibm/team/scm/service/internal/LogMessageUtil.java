/*
 * Stand-in for the SCM server's LogMessageUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal;

public class LogMessageUtil {

    private LogMessageUtil() {
    }

    /** The message of an exception for a state the server should never reach. */
    public static String getISEMessage() {
        return "Internal error: unexpected state"; //$NON-NLS-1$
    }
}
