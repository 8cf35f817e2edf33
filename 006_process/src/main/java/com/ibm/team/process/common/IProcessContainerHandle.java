package com.ibm.team.process.common;

/** Handle of an item that carries process data (definition or project area). */
public interface IProcessContainerHandle extends IProcessItemHandle {
}
