/*
 * Stand-in for the repository server's logging helper (host code that can't be had): debug and
 * trace messages of a class through commons-logging, with {0}-style arguments.
 */
package com.ibm.team.jfs.app.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {

    private final Log log;

    public LogUtil(Class<?> owner) {
        this.log = LogFactory.getLog(owner);
    }

    protected Log getLog() {
        return log;
    }

    /** The message with its %s-style arguments filled in. */
    private static String format(String message, Object[] args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public void debug(String message, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format(message, args));
        }
    }

    public void trace(String message, Object... args) {
        if (log.isTraceEnabled()) {
            log.trace(format(message, args));
        }
    }

    public void traceEnter(String method, Object... args) {
        trace("Enter " + format(method, args));
    }

    public void traceLeave(String method, Object... args) {
        trace("Leave " + format(method, args));
    }
}
