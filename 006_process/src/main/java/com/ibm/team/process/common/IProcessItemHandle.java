package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

/** Handle of an item of the process component. */
public interface IProcessItemHandle extends IAuditableHandle {
}
