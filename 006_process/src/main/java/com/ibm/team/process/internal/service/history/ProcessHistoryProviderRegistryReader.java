/*
 * Collects history providers contributed through an extension point and resolves them on request.
 * Each added extension must carry exactly one extensionService child, whose descriptor is started
 * and then appended to a list in the order it was added. Lookups walk that list, either by
 * implementation class name or all at once, and ask each descriptor for its implementation,
 * logging and yielding null when that fails. Every method that reads or changes the list is
 * synchronized on the reader.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.service.history.IHistoryProvider;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

@SuppressWarnings("nls")
public class ProcessHistoryProviderRegistryReader extends
        ExtensionRegistryReader<ExtensionServiceElementDescriptor<IHistoryProvider>> {

    private List<ExtensionServiceElementDescriptor<IHistoryProvider>> fHistoryProviders;

    protected ProcessHistoryProviderRegistryReader(String pluginID, String extensionPointID) {
        super(pluginID, extensionPointID);
        fHistoryProviders = new ArrayList<ExtensionServiceElementDescriptor<IHistoryProvider>>();
    }

    @Override
    protected synchronized ExtensionServiceElementDescriptor<IHistoryProvider> handleExtensionAdded(IConfigurationElement e) {
        IConfigurationElement[] services = e.getChildren("extensionService");

        /*
         * Only one child is permitted.
         */
        if (services.length != 1) {
            // Extensions with zero or several extensionService children are skipped and never
            // registered.
            return null;
        }
        ExtensionServiceElementDescriptor<IHistoryProvider> historyProviderService = new ExtensionServiceElementDescriptor<IHistoryProvider>(
                services[0], IHistoryProvider.class);
        try {
            historyProviderService.start();
        } catch (Exception ex) {
            logError(String.format("The history provider extension service %s could not be started.",
                    historyProviderService.toString()), ex);
            // A descriptor that fails to start is logged and not added, so later lookups never see
            // it.
            return null;
        }
        fHistoryProviders.add(historyProviderService);
        return historyProviderService;
    }

    private synchronized IHistoryProvider getHistoryProvider(
            ExtensionServiceElementDescriptor<IHistoryProvider> service) {
        try {
            IHistoryProvider historyProvider = service.getImplementation();
            // A null implementation is treated as a missing required dependency; both this case
            // and the exception are logged rather than thrown, and the method then returns null.
            if (historyProvider != null) {
                return historyProvider;
            }
            else
            {
                logError(String.format("The history provider extension service %s could not be instantiated due to a missing required dependency.",
                        service.toString()));
            }
        } catch (TeamServiceRegistryException ex) {
            logError(String.format("The history provider extension service %s could not be instantiated.",
                    service.toString()), ex);
        }
        return null;
    }

    /**
     * Provides the history provider matching the given class name.
     * @param className
     * @return the history provider matching the given class name, null if none exists
     */
    public synchronized IHistoryProvider getHistoryProvider(String className) {
        for (ExtensionServiceElementDescriptor<IHistoryProvider> descriptor : fHistoryProviders) {
            // The first descriptor whose class attribute matches exactly is used, so a later
            // descriptor with the same class name is never reached here.
            if (descriptor.getImplementationClassAttribute().equals(className)) {
                return getHistoryProvider(descriptor);
            }
        }
        return null;
    }

    /**
     * Provides all history providers declared from extensions.
     * @return list containing all history providers declared from extensions.
     */
    public synchronized List<IHistoryProvider> getHistoryProviders() {
        List<IHistoryProvider> result = new ArrayList<IHistoryProvider>();
        for (ExtensionServiceElementDescriptor<IHistoryProvider> descriptor : fHistoryProviders) {
            // Null is added for a provider that cannot be instantiated, so the result has one
            // entry per registered descriptor and callers must allow null elements.
            result.add(getHistoryProvider(descriptor));
        }
        return result;
    }

}
