/*
 * A handle type for simple file items, with no members beyond those of ItemHandle.
 */
package com.ibm.team.process.internal.common.simplefile;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class SimpleFileHandle extends ItemHandle implements IAuditableHandle {
}
