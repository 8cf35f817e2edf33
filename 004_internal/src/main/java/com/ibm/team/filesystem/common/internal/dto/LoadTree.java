/*
 * Collects the file-area updates of a load, with the synchronization times and an inaccessible
 * list beside them. The update list starts empty and is filled through its getter, while the other
 * two fields start null.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

/** The items of a load, with the configuration time they were read at. */
public class LoadTree {

    private List<FileAreaUpdate> fileAreaUpdates = new ArrayList<>();
    private ISynchronizationTimes configurationState;
    /**
     * Null until set, so readers must check before reading its requests.
     */
    private Inaccessible inaccessible;

    public List<FileAreaUpdate> getFileAreaUpdates() {
        return fileAreaUpdates;
    }

    public ISynchronizationTimes getConfigurationState() {
        return configurationState;
    }

    public void setConfigurationState(ISynchronizationTimes configurationState) {
        this.configurationState = configurationState;
    }

    public Inaccessible getInaccessible() {
        return inaccessible;
    }

    public void setInaccessible(Inaccessible inaccessible) {
        this.inaccessible = inaccessible;
    }
}
