/*
 * Handle class for symbolic links, built by ISymbolicLink.ITEM_TYPE.
 */
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class SymbolicLinkHandle extends ItemHandle implements ISymbolicLinkHandle {
}
