/*
 * Stand-in for the repository server's status of a string that is too long (host code that can't be had).
 */
package com.ibm.team.repository.common.validation;

import org.eclipse.core.runtime.IStatus;

public interface IStringSizeConstraintErrorStatus extends IStatus {

    /** The most UTF-8 bytes the attribute may hold. */
    long getMaxSize();
}
