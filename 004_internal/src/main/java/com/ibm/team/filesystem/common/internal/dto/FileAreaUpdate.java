/*
 * Describes one item to write into a client's file area as a mutable bean that callers fill
 * through setters and read back through getters. Every field starts as null, zero or false except
 * the properties map. That map starts empty and is handed out by reference, so callers add entries
 * to it directly instead of through a setter.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** One item to write in a client's file area: where, which state, and its file attributes. */
public class FileAreaUpdate {

    /**
     * Change kind as an int code, zero until set; its meaning lies with the code that sets and
     * reads it.
     */
    private int changeType;
    private IVersionableHandle item;
    /**
     * The state id paired with item; null until set.
     */
    private UUID after;
    private String name;
    private IFolderHandle destinationParent;
    private IComponentHandle component;
    private String contentType;
    private Date fileTimestamp;
    private boolean executable;
    /**
     * Null unless a caller sets it, so readers must check before use.
     */
    private FileContent optionalContent;
    private Map<String, String> properties = new HashMap<>();

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public UUID getAfter() {
        return after;
    }

    public void setAfter(UUID after) {
        this.after = after;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IFolderHandle getDestinationParent() {
        return destinationParent;
    }

    public void setDestinationParent(IFolderHandle destinationParent) {
        this.destinationParent = destinationParent;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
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

    public FileContent getOptionalContent() {
        return optionalContent;
    }

    public void setOptionalContent(FileContent optionalContent) {
        this.optionalContent = optionalContent;
    }

    /**
     * Returns the live map, not a copy, so entries put here become part of this update. The field
     * has no setter, so this getter is the only way to fill it.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
