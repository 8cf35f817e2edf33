package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

/** A change of a link's target or kind. */
public interface ISymbolicLinkChangeDetail extends IChangeDetail {

    /**
     * Target and directory flag are each reported before and after, so either may change alone.
     */
    String getBeforeTarget();

    String getAfterTarget();

    boolean isBeforeDirectory();

    boolean isAfterDirectory();
}
