package com.ibm.team.process.common.advice;

/** The report of an operation run through the advice manager. */
public interface IOperationReport extends IProcessReport {
}
