/*
 * Records a content change as before and after hash strings; the hash getters parse these strings
 * into ContentHash values on each call.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;

public class ContentChangeDetail extends ChangeDetail implements IContentChangeDetail {

    private String beforeHashString;
    private String afterHashString;

    public String getBeforeHashString() {
        return beforeHashString;
    }

    public void setBeforeHashString(String beforeHashString) {
        this.beforeHashString = beforeHashString;
    }

    public String getAfterHashString() {
        return afterHashString;
    }

    public void setAfterHashString(String afterHashString) {
        this.afterHashString = afterHashString;
    }

    public ContentHash getBeforeContentHash() {
        // Parses again on every call, so callers should keep the result; a null string gives null
        // without calling valueOf.
        return beforeHashString == null ? null : ContentHash.valueOf(beforeHashString);
    }

    public ContentHash getAfterContentHash() {
        return afterHashString == null ? null : ContentHash.valueOf(afterHashString);
    }
}
