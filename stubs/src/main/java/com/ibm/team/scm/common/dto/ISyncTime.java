/*
 * Stand-in for the SCM server's ISyncTime (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.dto.SyncTime;

/** A point in a configuration's history. */
public interface ISyncTime {

    Factory FACTORY = new Factory();

    long getTime();

    IComponentHandle getComponent();

    IContextHandle getContext();

    ISynchronizationTimes toSynchronizationTime();

    class Factory {

        /** The time of a baseline: its own, which never moves. */
        public ISyncTime getConfigTimeFor(IBaselineHandle baseline, IRepositoryProgressMonitor monitor) {
            // Fixed time 0, monitor ignored; the server looks it up.
            return new com.ibm.team.scm.common.internal.dto.SyncTime(baseline, null, 0);
        }
    }
}
