/*
 * Stand-in for the SCM server's ItemHistoryResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;

/** The change sets of one history era that touch an item, newest first, and the history linked at the era's start (null when none). */
public class ItemHistoryResult {

    private List<IChangeSetHandle> changeSets = new ArrayList<>();
    private ChangeHistoryHandle crossComponentLink;

    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }

    public ChangeHistoryHandle getCrossComponentLink() {
        return crossComponentLink;
    }

    public void setCrossComponentLink(ChangeHistoryHandle crossComponentLink) {
        this.crossComponentLink = crossComponentLink;
    }
}
