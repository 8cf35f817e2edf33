/*
 * Stand-in for the SCM server's IBaselineHandle (host code that can't be had).
 */
package com.ibm.team.scm.common;

public interface IBaselineHandle extends IContextHandle {
}
