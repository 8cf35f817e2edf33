/*
 * Empty handle subclass that adds the project link handle interface.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectLinkHandle;

public class ProjectLinkHandle extends ProcessItemHandle implements IProjectLinkHandle {
}
