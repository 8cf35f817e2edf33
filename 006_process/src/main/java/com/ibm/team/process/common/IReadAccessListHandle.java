package com.ibm.team.process.common;

/** Handle of a project area's read access list. */
public interface IReadAccessListHandle extends IProcessItemHandle {
}
