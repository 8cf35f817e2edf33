/*
 * Stand-in for the SCM server's ChangeDetail (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IVersionableHandle;

/** The common fields of a change detail. */
public class ChangeDetail implements IChangeDetail {

    private int kind;
    private int flags;
    private boolean resolved;
    private IVersionableHandle item;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public int kind() {
        return kind;
    }
}
