/*
 * Stand-in for the SCM server's ISynchronizationInfo (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.dto.SynchronizationInfo;

/** A set of configuration times, one per workspace and component. */
public interface ISynchronizationInfo {

    Factory FACTORY = new Factory();

    void addConfigurationTime(IWorkspaceHandle workspace, IComponentHandle component, ISyncTime time);

    ISynchronizationTimes[] getSyncTimes();

    class Factory {

        public ISynchronizationInfo newInstance() {
            return new com.ibm.team.scm.common.internal.dto.SynchronizationInfo();
        }

        public ISynchronizationInfo newInstance(ISynchronizationTimes[] times) {
            ISynchronizationInfo info = newInstance();
            for (ISynchronizationTimes t : times) {
                info.addConfigurationTime(t.getWorkspace(), t.getComponent(),
                        new com.ibm.team.scm.common.internal.dto.SyncTime(t.getWorkspace(), t.getComponent(), t.getTime()));
            }
            return info;
        }
    }
}
