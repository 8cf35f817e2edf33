/*
 * Records operation advisor extension elements by id and creates advisors from them. When an
 * element is added, a descriptor is built and started for its first extensionService child, if it
 * has one. Elements tagged operationAdvisor that carry an id are then stored in a shared map, and
 * removing an element clears its entry and stops its descriptor. Callers find an element with
 * getAdvisorExtension and pass it to createAdvisor, and the map is only used under the instance
 * lock.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.advice.runtime.IOperationAdvisorRegistry;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Server implementation of Operation advisor registry.
 */
public class OperationAdvisorServerRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IOperationAdvisor>>
        implements IOperationAdvisorRegistry
{
    private final static String ATTR_ADVISOR_ID = "id"; //$NON-NLS-1$
    private final static String ATTR_CLASS = "class"; //$NON-NLS-1$
    private final static String TAG_OPERATION_ADVISOR = "operationAdvisor"; //$NON-NLS-1$

    /**
     * Maps each recorded element's id attribute to the element itself; a later element with the
     * same id replaces the earlier one.
     */
    private Map<String, IConfigurationElement> fOperationAdvisorExtensions;

    protected OperationAdvisorServerRegistry(String pluginID, String extensionPoint) {
        super(pluginID, extensionPoint);
    }

    protected void initialize() {
        // The map is created before super.initialize() runs, so any handleExtensionAdded call made
        // from there already has a map to write to.
        fOperationAdvisorExtensions = new HashMap<String, IConfigurationElement>();
        super.initialize();
    }

    protected synchronized ExtensionServiceElementDescriptor<IOperationAdvisor> handleExtensionAdded(IConfigurationElement element) {
        // Extension is instantiated (using extension service elements).
        ExtensionServiceElementDescriptor<IOperationAdvisor> descriptor = null;
        // Only the first extensionService child becomes a descriptor. With no such child the
        // descriptor stays null, but the element can still be recorded below.
        IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
        if (children.length > 0) {
            descriptor = new ExtensionServiceElementDescriptor<IOperationAdvisor>(children[0], IOperationAdvisor.class);
            try {
                descriptor.start();
            } catch (Exception e) {
                logError(Messages.getServerString("OperationAdvisorServerRegistry.1"), e); //$NON-NLS-1$
                // Returning here comes before the id is stored, so an extension whose descriptor
                // fails to start never appears in the map.
                return null;
            }
        }
        String name = element.getName();
        if (name.equals(TAG_OPERATION_ADVISOR)) {
            String id = element.getAttribute(ATTR_ADVISOR_ID);
            // An element with no id is not stored, but its descriptor is still returned.
            if (id != null) {
                fOperationAdvisorExtensions.put(id, element);
            }
        }
        return descriptor;
    }

    protected synchronized void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IOperationAdvisor> descriptor)
            throws Exception {
        String name = element.getName();
        if (name.equals(TAG_OPERATION_ADVISOR)) {
            String id = element.getAttribute(ATTR_ADVISOR_ID);
            if (id != null) {
                fOperationAdvisorExtensions.remove(id);
            }
        }
        if (descriptor != null) {
            try {
                // A failed stop is only logged, so removal finishes without throwing.
                descriptor.stop();
            } catch (Exception e) {
                logError(Messages.getServerString("OperationAdvisorServerRegistry.2"), e); //$NON-NLS-1$
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.process.internal.common.advice.runtime.IOperationAdvisorRegistry#getAdvisorExtension(java.lang.String)
     */
    public IConfigurationElement getAdvisorExtension(String id) {
        // start() runs before the lock is taken, and the lock covers only the map read. An unknown
        // id returns null.
        start();
        synchronized (this) {
            return fOperationAdvisorExtensions.get(id);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.process.internal.common.advice.runtime.IOperationAdvisorRegistry#createAdvisor(org.eclipse.core.runtime.IConfigurationElement)
     */
    public synchronized IOperationAdvisor createAdvisor(IConfigurationElement element) throws CoreException {
        ExtensionServiceElementDescriptor<IOperationAdvisor> descriptor = getDescriptor(element);
        // When there is no descriptor for the element, the advisor is built from its class
        // attribute instead. The cast throws ClassCastException if that class is not an
        // IOperationAdvisor.
        if (descriptor != null) {
            try {
                return descriptor.getImplementation();
            } catch (TeamServiceRegistryException e) {
                // Registry failures reach callers as a CoreException with ERROR status, with the
                // original exception as its cause.
                throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                        Messages.getServerString("OperationAdvisorServerRegistry.0"), e)); //$NON-NLS-1$
            }
        }

        // Use execution extensions.
        return (IOperationAdvisor) element.createExecutableExtension(ATTR_CLASS);
    }
}
