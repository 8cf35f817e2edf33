/*
 * Stand-in for the SCM server's Change (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;

public class Change implements IChange {

    private final IVersionableHandle item;
    private IVersionableHandle beforeState;
    private IVersionableHandle afterState;
    private final List<IVersionableHandle> mergeStates = new ArrayList<>();
    private int kind;

    public Change(IVersionableHandle item, IVersionableHandle beforeState, IVersionableHandle afterState, int kind) {
        this.item = item;
        this.beforeState = beforeState;
        this.afterState = afterState;
        this.kind = kind;
    }

    public IVersionableHandle item() {
        return item;
    }

    public IVersionableHandle beforeState() {
        return beforeState;
    }

    public IVersionableHandle afterState() {
        return afterState;
    }

    public void setAfterState(IVersionableHandle afterState) {
        this.afterState = afterState;
    }

    public List<IVersionableHandle> mergeStates() {
        return mergeStates;
    }

    public int kind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
