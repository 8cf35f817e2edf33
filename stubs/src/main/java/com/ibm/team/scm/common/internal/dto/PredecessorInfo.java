/*
 * Stand-in for the SCM server's PredecessorInfo (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;

/** The states an item's new state merges: the item, and the state it was merged from. */
public class PredecessorInfo {

    private IVersionableHandle item;
    private IVersionableHandle mergedState;

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IVersionableHandle getMergedState() {
        return mergedState;
    }

    public void setMergedState(IVersionableHandle mergedState) {
        this.mergedState = mergedState;
    }
}
