package com.ibm.team.process.common;

/** Handle of a process definition (template). */
public interface IProcessDefinitionHandle extends IProcessContainerHandle {
}
