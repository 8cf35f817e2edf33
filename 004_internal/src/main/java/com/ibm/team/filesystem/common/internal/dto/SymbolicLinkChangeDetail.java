/*
 * Records a symbolic link change as a change detail seen through ISymbolicLinkChangeDetail: the
 * link target and a directory flag, each kept as a before and after pair. All four fields are
 * independent and unchecked; the targets start null and the flags false.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.ISymbolicLinkChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class SymbolicLinkChangeDetail extends ChangeDetail implements ISymbolicLinkChangeDetail {

    private String beforeTarget;
    private String afterTarget;
    /**
     * Directory flag for the before side; false until set.
     */
    private boolean beforeDirectory;
    private boolean afterDirectory;

    public String getBeforeTarget() {
        return beforeTarget;
    }

    public void setBeforeTarget(String beforeTarget) {
        this.beforeTarget = beforeTarget;
    }

    public String getAfterTarget() {
        return afterTarget;
    }

    public void setAfterTarget(String afterTarget) {
        this.afterTarget = afterTarget;
    }

    public boolean isBeforeDirectory() {
        return beforeDirectory;
    }

    public void setBeforeDirectory(boolean beforeDirectory) {
        this.beforeDirectory = beforeDirectory;
    }

    public boolean isAfterDirectory() {
        return afterDirectory;
    }

    public void setAfterDirectory(boolean afterDirectory) {
        this.afterDirectory = afterDirectory;
    }
}
