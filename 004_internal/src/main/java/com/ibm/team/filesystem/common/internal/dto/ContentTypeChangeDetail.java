/*
 * Holds a file's content type before and after a change, as a change detail. The two strings are
 * plain fields that start null and are set and read independently, with no check that they differ.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class ContentTypeChangeDetail extends ChangeDetail {

    private String beforeContentType;
    private String afterContentType;

    public String getBeforeContentType() {
        return beforeContentType;
    }

    public void setBeforeContentType(String beforeContentType) {
        this.beforeContentType = beforeContentType;
    }

    public String getAfterContentType() {
        return afterContentType;
    }

    public void setAfterContentType(String afterContentType) {
        this.afterContentType = afterContentType;
    }
}
