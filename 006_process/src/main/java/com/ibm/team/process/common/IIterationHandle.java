package com.ibm.team.process.common;

/** Handle of an iteration. */
public interface IIterationHandle extends IProcessItemHandle {
}
