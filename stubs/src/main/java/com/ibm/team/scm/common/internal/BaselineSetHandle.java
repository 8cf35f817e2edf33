/*
 * Stand-in for the SCM server's BaselineSetHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;

public class BaselineSetHandle extends ItemHandle implements IBaselineSetHandle {
}
