package com.ibm.team.process.common;

/** Handle of an iteration type. */
public interface IIterationTypeHandle extends IProcessItemHandle {
}
