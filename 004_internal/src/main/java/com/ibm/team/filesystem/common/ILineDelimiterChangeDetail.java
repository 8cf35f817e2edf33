package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

/** A change of a file's line delimiter. */
public interface ILineDelimiterChangeDetail extends IChangeDetail {

    /**
     * The after side is given by getAfterLineDelimiter; both are FileLineDelimiter values.
     */
    FileLineDelimiter getBeforeLineDelimiter();

    FileLineDelimiter getAfterLineDelimiter();
}
