/*
 * Stand-in for the SCM server's WorkspaceUpdateReportResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IUpdateReport;

public class WorkspaceUpdateReportResult {

    private IUpdateReport report;

    public IUpdateReport getReport() {
        return report;
    }

    public void setReport(IUpdateReport report) {
        this.report = report;
    }
}
