/*
 * Extends the generic process report with the run details of one advised operation: the operation,
 * its mode, start time, whether processing finished, whether the operation itself ran, and its
 * configuration info. The advice manager fills it step by step and reads the inherited severity to
 * decide whether to cancel.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;

/** The report of an advised operation: how it ran and where its configuration came from. */
public class OperationReport extends ProcessReport implements IOperationReport {

	private AdvisableOperation fOperation;
	private int fMode;
	/**
	 * Milliseconds as the caller passes them; the advice manager sets this from
	 * System.currentTimeMillis() when it creates the report.
	 */
	private long fStartTime;
	/**
	 * The advice manager sets this before it may throw a cancellation, so a cancelled report is
	 * still marked complete.
	 */
	private boolean fComplete;
	/**
	 * Set only after the operation itself ran, so advise-only reports and reports stopped by an
	 * advisor error keep false.
	 */
	private boolean fWasRun;
	private IOperationConfigurationInfo fOperationConfigurationInfo;

	public AdvisableOperation getOperation() {
		return fOperation;
	}

	public void setOperation(AdvisableOperation operation) {
		fOperation = operation;
	}

	/** 0 advise only, 1 advise and run, 3 run without advice. */
	public int getMode() {
		return fMode;
	}

	public void setMode(int mode) {
		fMode = mode;
	}

	public long getStartTime() {
		return fStartTime;
	}

	public void setStartTime(long startTime) {
		fStartTime = startTime;
	}

	public boolean isComplete() {
		return fComplete;
	}

	public void setComplete(boolean complete) {
		fComplete = complete;
	}

	public boolean wasRun() {
		return fWasRun;
	}

	public void setWasRun(boolean wasRun) {
		fWasRun = wasRun;
	}

	public IOperationConfigurationInfo getOperationConfigurationInfo() {
		return fOperationConfigurationInfo;
	}

	public void setOperationConfigurationInfo(IOperationConfigurationInfo info) {
		fOperationConfigurationInfo = info;
	}
}
