/*
 * Handle type for development lines, with no members of its own.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IDevelopmentLineHandle;

public class DevelopmentLineHandle extends ProcessItemHandle implements IDevelopmentLineHandle {
}
