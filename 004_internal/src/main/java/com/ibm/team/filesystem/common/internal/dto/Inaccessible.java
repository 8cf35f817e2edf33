package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IVersionableHandle;

/** The requested items the caller may not read. */
public class Inaccessible {

    /**
     * Starts empty and has no setter; callers add to the returned list.
     */
    private List<IVersionableHandle> requests = new ArrayList<>();

    public List<IVersionableHandle> getRequests() {
        return requests;
    }
}
