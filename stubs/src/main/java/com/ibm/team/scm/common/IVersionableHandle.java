/*
 * Stand-in for the SCM server's IVersionableHandle (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IVersionableHandle extends IAuditableHandle {
}
