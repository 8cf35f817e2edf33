package com.ibm.team.process.common;

/** Handle of a project area. */
public interface IProjectAreaHandle extends IProcessAreaHandle, IProcessContainerHandle {
}
