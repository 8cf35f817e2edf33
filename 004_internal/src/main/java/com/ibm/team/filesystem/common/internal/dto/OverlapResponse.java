/*
 * Pairs a request with the change sets found for it. The request is held by reference, and the
 * change-set list starts empty and is filled through its getter.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;

/** The change sets in a workspace that touch the requested items. */
public class OverlapResponse {

    private OverlapRequest request;
    private List<IChangeSetHandle> changeSets = new ArrayList<>();

    public OverlapRequest getRequest() {
        return request;
    }

    public void setRequest(OverlapRequest request) {
        this.request = request;
    }

    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }
}
