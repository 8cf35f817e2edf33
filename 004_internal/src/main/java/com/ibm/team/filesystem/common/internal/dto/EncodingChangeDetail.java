/*
 * Records a character encoding change as a change detail exposed through IEncodingChangeDetail.
 * The before and after encodings are plain strings that start null and change only through their
 * setters. Nothing here checks that either names a real charset.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class EncodingChangeDetail extends ChangeDetail implements IEncodingChangeDetail {

    private String beforeCharacterEncoding;
    private String afterCharacterEncoding;

    public String getBeforeCharacterEncoding() {
        return beforeCharacterEncoding;
    }

    public void setBeforeCharacterEncoding(String beforeCharacterEncoding) {
        this.beforeCharacterEncoding = beforeCharacterEncoding;
    }

    public String getAfterCharacterEncoding() {
        return afterCharacterEncoding;
    }

    public void setAfterCharacterEncoding(String afterCharacterEncoding) {
        this.afterCharacterEncoding = afterCharacterEncoding;
    }
}
