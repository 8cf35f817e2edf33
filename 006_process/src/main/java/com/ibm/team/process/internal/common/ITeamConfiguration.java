package com.ibm.team.process.internal.common;

/** A team configuration: of a specification, or the root of a team customization. */
public interface ITeamConfiguration {
}
