package com.ibm.team.jfs.app.util.registry;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Listens to the events of an {@link IExtensionRegistryReader}: extensions added to or removed from
 * its extension point, and bundles contributing to it started or stopped.
 * 
 * @param <T>
 *            type of the descriptors created for the configuration elements
 */
public interface ExtensionRegistryReaderListener<T> {

    /**
     * Called with a bundle's configuration elements and the descriptors made for them.
     */
    void handleBundleStarted(String bundleId, List<IConfigurationElement> configurationElementList,
            List<T> descriptorList);

    void handleBundleStopped(String bundleId, List<IConfigurationElement> configurationElementList,
            List<T> descriptorList);

    /**
     * The descriptor is the one the reader made for this element; removal passes that same
     * descriptor. Calls may come from another thread than the one that changed the registry.
     */
    void handleExtensionAdded(IConfigurationElement configurationElement, T descriptor);

    void handleExtensionRemoved(IConfigurationElement configurationElement, T descriptor);
}
