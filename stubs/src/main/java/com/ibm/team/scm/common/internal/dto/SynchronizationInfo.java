/*
 * Stand-in for the SCM server's SynchronizationInfo (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

public class SynchronizationInfo implements ISynchronizationInfo {

    private final Map<List<UUID>, ISynchronizationTimes> times = new LinkedHashMap<>();

    /** A later time for the same workspace and component replaces the earlier one. */
    public void addConfigurationTime(IWorkspaceHandle workspace, IComponentHandle component, ISyncTime time) {
        SynchronizationTimes t = new SynchronizationTimes();
        t.setWorkspace(workspace);
        t.setComponent(component);
        t.setTime(time.getTime());
        times.put(Arrays.asList(workspace == null ? null : workspace.getItemId(), component == null ? null : component.getItemId()), t);
    }

    public ISynchronizationTimes[] getSyncTimes() {
        return times.values().toArray(new ISynchronizationTimes[times.size()]);
    }
}
