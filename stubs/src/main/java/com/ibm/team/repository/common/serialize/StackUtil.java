/*
 * Stand-in for the repository server's exception serialization helpers (host code that can't be
 * had): the server setting "com.ibm.team.repository.avoidSerializingExceptions" keeps stack traces
 * out of responses.
 */
package com.ibm.team.repository.common.serialize;

import org.apache.commons.logging.Log;

public class StackUtil {

    public static boolean shouldAvoidSerializingExceptions() {
        return Boolean.getBoolean("com.ibm.team.repository.avoidSerializingExceptions");
    }

    /**
     * The exception and its causes as "class: message" lines without stack frames; the full
     * trace goes to the log (when one is given) under the optional message.
     */
    public static String formatNoStackTrace(Throwable t, Log log, String message) {
        if (log != null) {
            log.error(message != null ? message : t.getMessage(), t);
        }
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) {
                sb.append("\nCaused by: ");
            }
            sb.append(c.getClass().getName());
            if (c.getMessage() != null) {
                sb.append(": ").append(c.getMessage());
            }
        }
        return sb.toString();
    }
}
