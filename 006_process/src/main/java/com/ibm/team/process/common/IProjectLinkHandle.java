package com.ibm.team.process.common;

/** Handle of a link from a project area to another server's project. */
public interface IProjectLinkHandle extends IProcessItemHandle {
}
