package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

/** Handle of an access group. */
public interface IAccessGroupHandle extends IAuditableHandle {
}
