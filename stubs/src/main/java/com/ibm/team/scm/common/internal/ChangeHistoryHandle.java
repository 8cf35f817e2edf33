/*
 * Stand-in for the SCM server's ChangeHistoryHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class ChangeHistoryHandle extends ItemHandle implements IAuditableHandle {
}
