/*
 * Implements IFileItem as a Versionable that keeps the four file properties in plain fields; the
 * setters store values without checks, and nulls pass through unchanged.
 */
package com.ibm.team.filesystem.common.internal;

import java.util.Date;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.scm.common.internal.Versionable;

public class FileItem extends Versionable implements IFileItem {

    private IFileContent content;
    private String contentType;
    private Date fileTimestamp;
    /**
     * Stays false until setExecutable is called.
     */
    private boolean executable;

    public IFileContent getContent() {
        return content;
    }

    public void setContent(IFileContent content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getFileTimestamp() {
        return fileTimestamp;
    }

    public void setFileTimestamp(Date fileTimestamp) {
        this.fileTimestamp = fileTimestamp;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }
}
