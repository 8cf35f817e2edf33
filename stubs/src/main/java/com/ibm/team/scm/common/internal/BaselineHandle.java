/*
 * Stand-in for the SCM server's BaselineHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IBaselineHandle;

public class BaselineHandle extends ItemHandle implements IBaselineHandle {
}
