/*
 * Stand-in for the SCM server's Baseline (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponentHandle;

/** A frozen configuration of a component: its name and the change history it ends with. */
public class Baseline extends Auditable implements IBaseline {

    private String name;
    private IComponentHandle component;
    private ChangeHistoryHandle history;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public ChangeHistoryHandle getHistory() {
        return history;
    }

    public void setHistory(ChangeHistoryHandle history) {
        this.history = history;
    }
}
