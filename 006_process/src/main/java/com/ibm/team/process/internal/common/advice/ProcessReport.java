package com.ibm.team.process.internal.common.advice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;

/** A report: messages, nested reports, and a severity at least that of its parts. */
public class ProcessReport implements IProcessReport {

	private String fName;
	private String fIdentifier;
	/**
	 * Only rises through addInfos and addNestedReport; setSeverity may set any value, lower ones
	 * included.
	 */
	private int fSeverity;
	private final List<IReportInfo> fInfos = new ArrayList<IReportInfo>();
	private final List<IProcessReport> fNestedReports = new ArrayList<IProcessReport>();

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public void setIdentifier(String identifier) {
		fIdentifier = identifier;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public void setSeverity(int severity) {
		fSeverity = severity;
	}

	public IReportInfo[] getInfos() {
		// A new array on each call, so changing it leaves the report unchanged.
		return fInfos.toArray(new IReportInfo[fInfos.size()]);
	}

	/** Adds messages; the report's severity rises to the highest of theirs. */
	public void addInfos(IReportInfo[] infos) {
		fInfos.addAll(Arrays.asList(infos));
		for (IReportInfo info : infos) {
			// Higher numbers count as more severe: a report at 1 given infos at 2 and 4 ends at 4.
			fSeverity = Math.max(fSeverity, info.getSeverity());
		}
	}

	public IProcessReport[] getNestedReports() {
		return fNestedReports.toArray(new IProcessReport[fNestedReports.size()]);
	}

	/** Adds a nested report; the report's severity rises to the highest of theirs. */
	public void addNestedReport(IProcessReport report) {
		fNestedReports.add(report);
		fSeverity = Math.max(fSeverity, report.getSeverity());
	}
}
