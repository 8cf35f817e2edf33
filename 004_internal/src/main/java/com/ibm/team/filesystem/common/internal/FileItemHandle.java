/*
 * Handle class for file items, built by IFileItem.ITEM_TYPE.
 */
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class FileItemHandle extends ItemHandle implements IFileItemHandle {
}
