package com.ibm.team.process.internal.common.service;

/** A component that takes part when a process definition is deleted. */
public interface IProcessDefinitionDeleteParticipantService {
}
