/*
 * Stand-in for the SCM server's IChangeHistoryModificationDelta (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

/** A change to a configuration's history: what it changed, and the workspace or baseline the changes come from. */
public interface IChangeHistoryModificationDelta {

    IUpdateReport getUpdateReport();

    IContextHandle getHistorySource();
}
