/*
 * Stand-in for the SCM server's InitTestDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

/** The ids of the items a test set-up made. */
public class InitTestDTO {

    private String contributorItemId;
    private String componentItemId;
    private String workspaceItemId;
    private String snapshotItemId;
    private String snapshot2ItemId;
    private String streamItemId;
    private String changeSetItemId;
    private String lastChangeSetItemId;
    private String filename;
    private String foldername;
    private String resourceItemId;
    private String resourcePath;
    private String resourceItemType;
    private String resourceStateId;
    private String fileOwnerId;
    private boolean deleteFileContent;

    public String getContributorItemId() {
        return contributorItemId;
    }

    public void setContributorItemId(String contributorItemId) {
        this.contributorItemId = contributorItemId;
    }

    public String getComponentItemId() {
        return componentItemId;
    }

    public void setComponentItemId(String componentItemId) {
        this.componentItemId = componentItemId;
    }

    public String getWorkspaceItemId() {
        return workspaceItemId;
    }

    public void setWorkspaceItemId(String workspaceItemId) {
        this.workspaceItemId = workspaceItemId;
    }

    public String getSnapshotItemId() {
        return snapshotItemId;
    }

    public void setSnapshotItemId(String snapshotItemId) {
        this.snapshotItemId = snapshotItemId;
    }

    public String getSnapshot2ItemId() {
        return snapshot2ItemId;
    }

    public void setSnapshot2ItemId(String snapshot2ItemId) {
        this.snapshot2ItemId = snapshot2ItemId;
    }

    public String getStreamItemId() {
        return streamItemId;
    }

    public void setStreamItemId(String streamItemId) {
        this.streamItemId = streamItemId;
    }

    public String getChangeSetItemId() {
        return changeSetItemId;
    }

    public void setChangeSetItemId(String changeSetItemId) {
        this.changeSetItemId = changeSetItemId;
    }

    public String getLastChangeSetItemId() {
        return lastChangeSetItemId;
    }

    public void setLastChangeSetItemId(String lastChangeSetItemId) {
        this.lastChangeSetItemId = lastChangeSetItemId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFoldername() {
        return foldername;
    }

    public void setFoldername(String foldername) {
        this.foldername = foldername;
    }

    public String getResourceItemId() {
        return resourceItemId;
    }

    public void setResourceItemId(String resourceItemId) {
        this.resourceItemId = resourceItemId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourceItemType() {
        return resourceItemType;
    }

    public void setResourceItemType(String resourceItemType) {
        this.resourceItemType = resourceItemType;
    }

    public String getResourceStateId() {
        return resourceStateId;
    }

    public void setResourceStateId(String resourceStateId) {
        this.resourceStateId = resourceStateId;
    }

    public String getFileOwnerId() {
        return fileOwnerId;
    }

    public void setFileOwnerId(String fileOwnerId) {
        this.fileOwnerId = fileOwnerId;
    }

    public boolean isDeleteFileContent() {
        return deleteFileContent;
    }

    public void setDeleteFileContent(boolean deleteFileContent) {
        this.deleteFileContent = deleteFileContent;
    }
}
