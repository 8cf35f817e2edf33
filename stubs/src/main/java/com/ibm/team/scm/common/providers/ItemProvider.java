/*
 * Stand-in for the SCM server's ItemProvider (host code that can't be had).
 */
package com.ibm.team.scm.common.providers;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Fetches items for the SCM's process checks. */
public interface ItemProvider {

    IItem fetchItem(IItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;
}
