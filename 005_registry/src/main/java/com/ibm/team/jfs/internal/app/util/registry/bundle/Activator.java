package com.ibm.team.jfs.internal.app.util.registry.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: keeps the bundle context while the bundle is active.
 */
public class Activator implements BundleActivator {

    /**
     * Static, so code with no reference to the activator can reach the context. It is null between
     * stop and the next start.
     */
    private static BundleContext bundleContext;

    /**
     * Returns the active bundle context, or <code>null</code> when the bundle is not active (as
     * outside an OSGi framework).
     */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    public void start(BundleContext context) {
        bundleContext = context;
    }

    public void stop(BundleContext context) {
        bundleContext = null;
    }
}
