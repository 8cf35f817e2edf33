package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

/** The states that undo local deletes, as file-area updates. */
public class LocalChangeUndoReport {

    /**
     * Starts empty; callers add to the returned list.
     */
    private List<FileAreaUpdate> updates = new ArrayList<>();

    public List<FileAreaUpdate> getUpdates() {
        return updates;
    }
}
