/*
 * Records a line delimiter change as two int codes and exposes them through
 * ILineDelimiterChangeDetail, both raw and as FileLineDelimiter values. The raw setters store the
 * codes unchecked. The typed getters convert them on each call with
 * FileLineDelimiter.getLineDelimiter.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class LineDelimiterChangeDetail extends ChangeDetail implements ILineDelimiterChangeDetail {

    /**
     * Both codes stay zero until set, so an untouched detail reports whatever delimiter code zero
     * maps to.
     */
    private int beforeLineDelimiterValue;
    private int afterLineDelimiterValue;

    public int getBeforeLineDelimiterValue() {
        return beforeLineDelimiterValue;
    }

    public void setBeforeLineDelimiterValue(int beforeLineDelimiterValue) {
        this.beforeLineDelimiterValue = beforeLineDelimiterValue;
    }

    public int getAfterLineDelimiterValue() {
        return afterLineDelimiterValue;
    }

    public void setAfterLineDelimiterValue(int afterLineDelimiterValue) {
        this.afterLineDelimiterValue = afterLineDelimiterValue;
    }

    public FileLineDelimiter getBeforeLineDelimiter() {
        return FileLineDelimiter.getLineDelimiter(beforeLineDelimiterValue);
    }

    public FileLineDelimiter getAfterLineDelimiter() {
        return FileLineDelimiter.getLineDelimiter(afterLineDelimiterValue);
    }
}
