/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException() {
        super((String) null);
    }

    public PermissionDeniedException(String message) {
        super(message);
    }

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    private transient Object processReportData;

    /** The process report that explains the denial, if the process component gave one. */
    public Object getProcessReportData() {
        return processReportData;
    }

    public void setProcessReportData(Object processReportData) {
        this.processReportData = processReportData;
    }
}
