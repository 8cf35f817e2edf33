/*
 * Stand-in for the SCM server's IContextHandle (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

/** A workspace or a baseline: something whose configuration can be read. */
public interface IContextHandle extends IAuditableHandle {
}
