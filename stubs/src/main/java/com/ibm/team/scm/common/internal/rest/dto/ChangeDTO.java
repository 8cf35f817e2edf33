/*
 * Stand-in for the SCM server's ChangeDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest.dto;

/** One change of a change set as the SCM REST services send it. */
public class ChangeDTO {

    private String itemId;
    private String itemType;
    private String beforeStateId;
    private String afterStateId;
    private int kind;
    private String beforePath;
    private String afterPath;
    private String diff;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getBeforeStateId() {
        return beforeStateId;
    }

    public void setBeforeStateId(String beforeStateId) {
        this.beforeStateId = beforeStateId;
    }

    public String getAfterStateId() {
        return afterStateId;
    }

    public void setAfterStateId(String afterStateId) {
        this.afterStateId = afterStateId;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getBeforePath() {
        return beforePath;
    }

    public void setBeforePath(String beforePath) {
        this.beforePath = beforePath;
    }

    public String getAfterPath() {
        return afterPath;
    }

    public void setAfterPath(String afterPath) {
        this.afterPath = afterPath;
    }

    public String getDiff() {
        return diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }
}
