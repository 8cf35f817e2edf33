/*
 * Stand-in for the SCM server's WorkspaceItemResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IItemHandle;

public class WorkspaceItemResult {

    private IItemHandle item;

    public IItemHandle getItem() {
        return item;
    }

    public void setItem(IItemHandle item) {
        this.item = item;
    }
}
