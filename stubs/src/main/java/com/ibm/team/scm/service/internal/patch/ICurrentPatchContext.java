/*
 * Stand-in for the SCM server's ICurrentPatchContext (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/** What a patch participant sees of the patch being applied: the states before and after the change, the latest and configuration states, working copies to change, and the errors to report. */
public interface ICurrentPatchContext {

    IVersionable getBeforeState(IVersionableHandle item);

    IVersionable getAfterState(IVersionableHandle item);

    /** The item's state in the target configuration, null when it has none. */
    IVersionable getConfigurationState(IVersionableHandle item);

    /** The item's state with the patch's work so far applied; null when the configuration has none. */
    IVersionable getLatestState(IVersionableHandle item);

    /** A working copy of the latest state that the patch saves at its end. */
    IVersionable getWorkingCopy(IVersionableHandle item);

    String getLabelFor(IVersionableHandle item);

    void reportError(String message);
}
