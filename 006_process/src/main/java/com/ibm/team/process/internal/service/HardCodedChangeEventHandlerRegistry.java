/*
 * Keeps a per-category index of "eventHandler" configuration elements as extensions are added and
 * removed, and turns an indexed element into a live handler. When an element is added, its first
 * "extensionService" child, if present, is wrapped in a descriptor and started. The element is
 * then filed under its eventCategory attribute. Removal undoes both steps. The index is shared
 * state, read and written only while holding this object's monitor. Callers look up elements by
 * category, then pass each one to createEventHandler.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IChangeEventHandler;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Registry to track all extensions to ChangeEventListeners.
 * 
 */
public class HardCodedChangeEventHandlerRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IChangeEventHandler>> {

    private static final String TAG_EVENT_HANDLER = "eventHandler"; //$NON-NLS-1$
    private static final String ATTR_EVENT_CATEGORY = "eventCategory"; //$NON-NLS-1$
    private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
    
    /**
     * Maps each eventCategory string to a list of IConfigurationElement, in the order the elements
     * were added.
     */
    private Map fEventHandlerExtensions = new HashMap();

    public HardCodedChangeEventHandlerRegistry(String extensionPointNamespace, String extensionPoint) {
        super(extensionPointNamespace, extensionPoint);
    }

    protected synchronized ExtensionServiceElementDescriptor<IChangeEventHandler> handleExtensionAdded(IConfigurationElement element) {
        ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = null;
        // Only the first extensionService child is used and any others are ignored. With no such
        // child, the descriptor stays null and the handler is later built from its class
        // attribute.
        IConfigurationElement[] services = element.getChildren("extensionService"); //$NON-NLS-1$
        if (services.length > 0) {
            descriptor = new ExtensionServiceElementDescriptor<IChangeEventHandler>(services[0], IChangeEventHandler.class);
            try {
                descriptor.start();
            } catch (Exception e) {
                logError(
                    Messages.getServerString("ChangeEventHandlerRegistry.1"),  //$NON-NLS-1$
                    e);
                // Returning here skips the indexing below, so an element whose service fails to
                // start never appears under its category.
                return null;
            }
        }

        String tag = element.getName();
        if (tag.equals(TAG_EVENT_HANDLER)) {
            String category = element.getAttribute(ATTR_EVENT_CATEGORY);
            String className = element.getAttribute(ATTR_CLASS);
            // Both attributes are required. Otherwise the element is not indexed, and a fresh
            // Throwable is logged so the log carries a stack trace.
            if (category != null && className != null) {
                List list = (List) fEventHandlerExtensions.get(category);
                if (list == null) {
                    list = new ArrayList();
                    fEventHandlerExtensions.put(category, list);
                }
                list.add(element);
            } else {
                logError(Messages.getServerString("ChangeEventHandlerRegistry.1"), //$NON-NLS-1$
                    new Throwable());
            }

        }
        return descriptor;
    }

    protected synchronized void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor)
        throws Exception {

        String tag = element.getName();
        if (tag.equals(TAG_EVENT_HANDLER)) {
            String category = element.getAttribute(ATTR_EVENT_CATEGORY);
            String className = element.getAttribute(ATTR_CLASS);
            if (category != null && className != null) {
                List list = (List) fEventHandlerExtensions.get(category);
                // Every element in the category whose class attribute matches is removed, so two
                // registrations of the same class both disappear.
                Iterator it = list.listIterator();
                while (it.hasNext()) {
                    IConfigurationElement registeredElement = (IConfigurationElement) it.next();
                    if (className.equals(registeredElement.getAttribute(ATTR_CLASS))) {
                        it.remove();
                    }
                }
            }
        }

        // A failure to stop is logged rather than rethrown, so the removal still finishes once the
        // index has been updated.
        if (descriptor != null) {
            try {
                descriptor.stop();
            } catch (Exception e) {
                logError(
                    Messages.getServerString("ChangeEventHandlerRegistry.2"), //$NON-NLS-1$
                    e);
            }
        }

    }

    public IConfigurationElement[] getEventHandlerExtensions(String eventCategory) {
        // start() is called before the lock is taken, and the map is then read under the same
        // monitor that guards the add and remove handlers.
        start();
        synchronized (this) {
            List list = (List) fEventHandlerExtensions.get(eventCategory);
            if (list != null) {
                // Callers receive a fresh array rather than the live list, so later registry
                // changes do not alter it. An unknown category yields an empty array, never null.
                IConfigurationElement[] extensions = (IConfigurationElement[]) list.toArray(new IConfigurationElement[0]);
                return extensions;
            }
            return new IConfigurationElement[0];
        }
    }

    /**
     * Returns the instantiated event handler
     */
    public IChangeEventHandler createEventHandler(IConfigurationElement extension) throws CoreException {
        @SuppressWarnings("unchecked")
        ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = (ExtensionServiceElementDescriptor<IChangeEventHandler>) getDescriptor(
            extension);
        // The descriptor started in handleExtensionAdded supplies the handler when one exists.
        // Otherwise the class attribute is instantiated directly at the fallback below.
        if (descriptor != null) {
            IChangeEventHandler eventHandler;
            try {
                eventHandler = (IChangeEventHandler) descriptor.getImplementation();
            } catch (TeamServiceRegistryException e) {
                // The registry exception is wrapped in an ERROR status so that callers only need
                // to handle CoreException.
                throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ChangeEventHandlerRegistry.0"), e)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return eventHandler;
        }
        return (IChangeEventHandler) extension.createExecutableExtension(ATTR_CLASS);
    }

}
