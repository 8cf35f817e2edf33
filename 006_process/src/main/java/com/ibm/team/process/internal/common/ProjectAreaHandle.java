/*
 * Empty handle subclass that adds the project area handle interface.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectAreaHandle;

public class ProjectAreaHandle extends ProcessItemHandle implements IProjectAreaHandle {
}
