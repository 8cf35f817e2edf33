package com.ibm.team.process.common;

/** Handle of a project or team area. */
public interface IProcessAreaHandle extends IProcessItemHandle {
}
