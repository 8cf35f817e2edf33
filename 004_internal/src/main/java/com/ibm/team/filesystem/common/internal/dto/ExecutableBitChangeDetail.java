/*
 * A change detail carrying only the executable flag, which stays false until setExecutable is
 * called.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class ExecutableBitChangeDetail extends ChangeDetail {

    private boolean executable;

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }
}
