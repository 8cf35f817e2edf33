package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.repository.common.model.ItemHandle;

/** Handle of a process item. */
public class ProcessItemHandle extends ItemHandle implements IProcessItemHandle {
}
