/*
 * Stand-in for the repository server's status log (host code that can't be had): writes the
 * status through commons-logging at its severity.
 */
package com.ibm.team.foundation.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

public class FoundationLog {

    public static void log(IStatus status) {
        Log log = LogFactory.getLog(status.getPlugin());
        switch (status.getSeverity()) {
        case IStatus.ERROR:
            log.error(status.getMessage(), status.getException());
            break;
        case IStatus.WARNING:
            log.warn(status.getMessage(), status.getException());
            break;
        default:
            log.info(status.getMessage(), status.getException());
        }
    }
}
