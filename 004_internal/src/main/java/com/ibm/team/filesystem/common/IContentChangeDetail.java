package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

/** A change of a file's bytes. */
public interface IContentChangeDetail extends IChangeDetail {

    String getBeforeHashString();

    String getAfterHashString();
}
