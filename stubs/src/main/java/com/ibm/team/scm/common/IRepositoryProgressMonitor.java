/*
 * Stand-in for the SCM server's IRepositoryProgressMonitor (host code that can't be had).
 */
package com.ibm.team.scm.common;

import org.eclipse.core.runtime.IProgressMonitor;

/** A progress monitor that travels with a server call; wraps a client-side monitor. */
public interface IRepositoryProgressMonitor {

    ItemFactory ITEM_FACTORY = new ItemFactory();

    IProgressMonitor getProgressMonitor();

    boolean isCanceled();

    class ItemFactory {

        public IRepositoryProgressMonitor createItem(IProgressMonitor monitor) {
            return new IRepositoryProgressMonitor() {
                public IProgressMonitor getProgressMonitor() {
                    return monitor;
                }

                public boolean isCanceled() {
                    return monitor != null && monitor.isCanceled();
                }
            };
        }
    }
}
