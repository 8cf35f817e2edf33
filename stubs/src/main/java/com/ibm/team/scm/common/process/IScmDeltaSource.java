/*
 * Stand-in for the SCM server's IScmDeltaSource (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

public interface IScmDeltaSource {
}
