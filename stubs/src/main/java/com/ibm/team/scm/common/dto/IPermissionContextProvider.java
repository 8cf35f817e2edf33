/*
 * Stand-in for the SCM server's IPermissionContextProvider (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;

/** Who may read the items a call saves: a contributor, or a process area. */
public interface IPermissionContextProvider {

    Factory FACTORY = new Factory();

    IAuditableHandle getReadContext();

    class Factory {

        public IPermissionContextProvider create(IAuditableHandle readContext) {
            return () -> readContext;
        }
    }
}
