/*
 * Stand-in for the SCM server's ContentStatusResponse (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.Date;
import com.ibm.team.repository.common.IContributorHandle;

/** Whether a stored content is there, and who deleted it when it is not. */
public class ContentStatusResponse {

    public enum ContentStatus {
        PRESENT, DELETED, NOT_FOUND, PERMISSION_DENIED
    }

    private final ContentStatus contentStatus;
    private final IContributorHandle deletedBy;
    private final Date deletedDate;

    public ContentStatusResponse(ContentStatus contentStatus, IContributorHandle deletedBy, Date deletedDate) {
        this.contentStatus = contentStatus;
        this.deletedBy = deletedBy;
        this.deletedDate = deletedDate;
    }

    public ContentStatus getContentStatus() {
        return contentStatus;
    }

    public IContributorHandle getDeletedBy() {
        return deletedBy;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }
}
