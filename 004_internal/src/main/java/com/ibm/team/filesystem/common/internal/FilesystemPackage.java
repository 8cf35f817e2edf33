/*
 * Provides one shared instance whose getFileItem returns the ITEM_TYPE constant declared on
 * IFileItem.
 */
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.IItemType;

/** The item types of the file-system model. */
public class FilesystemPackage {

    public static final FilesystemPackage eINSTANCE = new FilesystemPackage();

    public IItemType getFileItem() {
        return IFileItem.ITEM_TYPE;
    }
}
