/*
 * Stand-in for the SCM server's ComponentHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IComponentHandle;

public class ComponentHandle extends ItemHandle implements IComponentHandle {
}
