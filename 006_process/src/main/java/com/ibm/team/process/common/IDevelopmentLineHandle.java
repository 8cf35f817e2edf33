package com.ibm.team.process.common;

/** Handle of a development line. */
public interface IDevelopmentLineHandle extends IProcessItemHandle {
}
