/*
 * Stand-in for the repository server's report of a stale save (host code that can't be had): the
 * state a working copy was made from, the stored state, the saved-over copy and the merge result.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IReconcileReport;

public class ReconcileReport implements IReconcileReport {

    private IAuditable base;
    private IAuditable incoming;
    private IAuditable outgoing;
    private IAuditable mergeResult;
    private ReconcileKind kind;

    public IAuditable getBase() {
        return base;
    }

    public void setBase(IAuditable base) {
        this.base = base;
    }

    public IAuditable getIncoming() {
        return incoming;
    }

    public void setIncoming(IAuditable incoming) {
        this.incoming = incoming;
    }

    public IAuditable getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(IAuditable outgoing) {
        this.outgoing = outgoing;
    }

    public IAuditable getMergeResult() {
        return mergeResult;
    }

    public void setMergeResult(IAuditable mergeResult) {
        this.mergeResult = mergeResult;
    }

    public ReconcileKind getInternalKind() {
        return kind;
    }

    public void setInternalKind(ReconcileKind kind) {
        this.kind = kind;
    }
}
