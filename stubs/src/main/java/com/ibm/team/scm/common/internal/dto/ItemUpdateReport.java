/*
 * Stand-in for the SCM server's ItemUpdateReport (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

public class ItemUpdateReport implements IItemUpdateReport {

    private IVersionableHandle item;
    private IVersionableHandle previousState;
    private IVersionableHandle newCurrentState;

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IVersionableHandle getPreviousState() {
        return previousState;
    }

    public void setPreviousState(IVersionableHandle previousState) {
        this.previousState = previousState;
    }

    public IVersionableHandle getNewCurrentState() {
        return newCurrentState;
    }

    public void setNewCurrentState(IVersionableHandle newCurrentState) {
        this.newCurrentState = newCurrentState;
    }

    public IVersionableHandle item() {
        return item;
    }
}
