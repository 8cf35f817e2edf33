package com.ibm.team.process.common;

/** Handle of a process attachment. */
public interface IProcessAttachmentHandle extends IProcessItemHandle {
}
