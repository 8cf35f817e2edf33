/*
 * Stand-in for the SCM server's MoveChangeDetail (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;

public class MoveChangeDetail extends ChangeDetail implements IMoveChangeDetail {

    private String beforeName;
    private String afterName;
    private IFolderHandle beforeParent;
    private IFolderHandle afterParent;

    public String getBeforeName() {
        return beforeName;
    }

    public void setBeforeName(String beforeName) {
        this.beforeName = beforeName;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public IFolderHandle getBeforeParent() {
        return beforeParent;
    }

    public void setBeforeParent(IFolderHandle beforeParent) {
        this.beforeParent = beforeParent;
    }

    public IFolderHandle getAfterParent() {
        return afterParent;
    }

    public void setAfterParent(IFolderHandle afterParent) {
        this.afterParent = afterParent;
    }
}
