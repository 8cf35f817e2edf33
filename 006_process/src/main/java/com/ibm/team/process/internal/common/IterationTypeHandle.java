/*
 * Handle type for iteration types, with no members of its own.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationTypeHandle;

public class IterationTypeHandle extends ProcessItemHandle implements IIterationTypeHandle {
}
