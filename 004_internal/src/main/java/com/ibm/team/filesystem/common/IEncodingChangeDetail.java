package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

/** A change of a file's character encoding. */
public interface IEncodingChangeDetail extends IChangeDetail {

    String getBeforeCharacterEncoding();

    String getAfterCharacterEncoding();
}
