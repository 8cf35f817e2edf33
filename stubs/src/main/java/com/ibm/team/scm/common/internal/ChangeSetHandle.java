/*
 * Stand-in for the SCM server's ChangeSetHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IChangeSetHandle;

public class ChangeSetHandle extends ItemHandle implements IChangeSetHandle {
}
