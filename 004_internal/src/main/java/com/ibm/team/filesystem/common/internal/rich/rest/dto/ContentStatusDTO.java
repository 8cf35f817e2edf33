package com.ibm.team.filesystem.common.internal.rich.rest.dto;

/** Whether a file state's content is stored: present, deleted (by whom, when), not found, or inaccessible. */
public class ContentStatusDTO {

    /**
     * The status is a plain string, so its values are not checked here.
     */
    private String status;
    private String deletedByContributorId;
    /**
     * A long, 0 until set. The deleting contributor is held by id only.
     */
    private long deletedOn;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeletedByContributorId() {
        return deletedByContributorId;
    }

    public void setDeletedByContributorId(String deletedByContributorId) {
        this.deletedByContributorId = deletedByContributorId;
    }

    public long getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(long deletedOn) {
        this.deletedOn = deletedOn;
    }
}
