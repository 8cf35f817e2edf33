package com.ibm.team.process.common;

/** Handle of a team area. */
public interface ITeamAreaHandle extends IProcessAreaHandle {
}
