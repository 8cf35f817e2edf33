/*
 * Stand-in for the SCM server's VersionableHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** The handle of a versionable whose kind the caller does not know. */
public class VersionableHandle extends ItemHandle implements IVersionableHandle {
}
