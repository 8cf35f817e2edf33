package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

/** The file-area updates an incremental load gives for a workspace update. */
public class FileAreaUpdateReport {

    /**
     * Both lists start empty and have no setters; callers add to the returned lists.
     */
    private List<FileAreaUpdate> updates = new ArrayList<>();
    private List<ISynchronizationTimes> syncTimes = new ArrayList<>();

    public List<FileAreaUpdate> getUpdates() {
        return updates;
    }

    public List<ISynchronizationTimes> getSyncTimes() {
        return syncTimes;
    }
}
