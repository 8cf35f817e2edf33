/*
 * Handle type for iterations, with no members of its own.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationHandle;

public class IterationHandle extends ProcessItemHandle implements IIterationHandle {
}
