/*
 * Describes a versioned file: its content, content type, file time stamp and executable flag, each
 * with a getter and setter that FileItem implements.
 */
package com.ibm.team.filesystem.common;

import java.util.Date;

import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FileItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IVersionable;

/** A file under version control: its content, content type, time stamp and executable bit. */
public interface IFileItem extends IFileItemHandle, IVersionable {

    /**
     * The item type links the name FileItem and the namespace com.ibm.team.filesystem to
     * constructors for FileItem and FileItemHandle.
     */
    IItemType ITEM_TYPE = new ItemType("FileItem", "com.ibm.team.filesystem", FileItem::new, FileItemHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

    IFileContent getContent();

    void setContent(IFileContent content);

    String getContentType();

    void setContentType(String contentType);

    Date getFileTimestamp();

    void setFileTimestamp(Date timestamp);

    boolean isExecutable();

    void setExecutable(boolean executable);
}
