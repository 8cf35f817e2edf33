/*
 * Handle type for access groups, adding nothing to ItemHandle.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class AccessGroupHandle extends ItemHandle implements IAccessGroupHandle {
}
