/*
 * Records operation participant extension elements by id and creates participants from them.
 * Adding an element builds and starts a descriptor for its first extensionService child, if it has
 * one. An element tagged operationParticipant that has an id is then stored in a shared map, and
 * removal clears that entry and stops the descriptor. getParticipantExtension finds an element by
 * id, and createParticipant returns the descriptor's implementation or else instantiates the
 * element's class attribute. Map changes, map lookups and participant creation all run under the
 * instance lock.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.internal.common.advice.runtime.IOperationParticipantRegistry;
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
 * Registry for operation participants.
 */
public class OperationParticipantServerRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IOperationParticipant>>
        implements IOperationParticipantRegistry
{
    private final static String ATTR_PARTICIPANT_ID = "id"; //$NON-NLS-1$
    private final static String ATTR_CLASS = "class"; //$NON-NLS-1$
    private final static String TAG_OPERATION_PARTICIPANT = "operationParticipant"; //$NON-NLS-1$

    /**
     * Maps each stored element's id attribute to the element; when two elements share an id, the
     * later one replaces the earlier.
     */
    private Map<String, IConfigurationElement> fOperationParticipantExtensions;

    protected OperationParticipantServerRegistry(String pluginID, String extensionPoint) {
        super(pluginID, extensionPoint);
    }

    protected void initialize() {
        // The map is created first, so any handleExtensionAdded call made during
        // super.initialize() already has a map to write to.
        fOperationParticipantExtensions = new HashMap<String, IConfigurationElement>();
        super.initialize();
    }

    protected ExtensionServiceElementDescriptor<IOperationParticipant> handleExtensionAdded(IConfigurationElement element) {
        // Locking the whole body on this works like a synchronized method. Additions therefore
        // cannot overlap with removals, lookups or participant creation.
        synchronized (this) {
            // Extension is instantiated (using extension service elements).
            ExtensionServiceElementDescriptor<IOperationParticipant> descriptor = null;
            IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
            if (children.length > 0) {
                // Only the first extensionService child is used. Without one, the descriptor stays
                // null and the element may still be recorded.
                descriptor = new ExtensionServiceElementDescriptor<IOperationParticipant>(children[0], IOperationParticipant.class);
                try {
                    descriptor.start();
                } catch (Exception e) {
                    logError(Messages.getServerString("OperationParticipantServerRegistry.1"), //$NON-NLS-1$
                            e);
                    // This return comes before the put below, so a participant whose descriptor
                    // fails to start is never recorded by id.
                    return null;
                }
            }
            String name = element.getName();
            if (name.equals(TAG_OPERATION_PARTICIPANT)) {
                String id = element.getAttribute(ATTR_PARTICIPANT_ID);
                // An element with no id attribute stays out of the map, but its descriptor is
                // still returned.
                if (id != null) {
                    fOperationParticipantExtensions.put(id, element);
                }
            }
            return descriptor;
        }
    }

    protected void handleExtensionRemoved(IConfigurationElement element,
            ExtensionServiceElementDescriptor<IOperationParticipant> descriptor) throws Exception {
        synchronized (this) {
            String name = element.getName();
            if (name.equals(TAG_OPERATION_PARTICIPANT)) {
                String id = element.getAttribute(ATTR_PARTICIPANT_ID);
                if (id != null) {
                    fOperationParticipantExtensions.remove(id);
                }
            }
            if (descriptor != null) {
                try {
                    descriptor.stop();
                } catch (Exception e) {
                    // A stop failure is logged and not rethrown, so the map entry is already gone
                    // and removal completes.
                    logError(Messages.getServerString("OperationParticipantServerRegistry.2"), e); //$NON-NLS-1$
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.process.internal.common.advice.runtime.IOperationParticipantRegistry#getParticipantExtension(java.lang.String)
     */
    public IConfigurationElement getParticipantExtension(String id) {
        // start() is called before the lock is taken, and the lock guards only the map read. An
        // unknown id gives null.
        start();
        synchronized (this) {
            return fOperationParticipantExtensions.get(id);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.process.internal.common.advice.runtime.IOperationParticipantRegistry#createParticipant(org.eclipse.core.runtime.IConfigurationElement)
     */
    public IOperationParticipant createParticipant(IConfigurationElement element) throws CoreException {
        synchronized (this) {
            ExtensionServiceElementDescriptor<IOperationParticipant> descriptor = getDescriptor(element);
            // Without a descriptor for this element, the participant is created from its class
            // attribute instead. The cast fails with ClassCastException if that class is not an
            // IOperationParticipant.
            if (descriptor != null) {
                try {
                    return descriptor.getImplementation();
                } catch (TeamServiceRegistryException e) {
                    // The registry exception is kept as the cause of an ERROR status, so callers
                    // only need to handle CoreException.
                    throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            Messages.getServerString("OperationParticipantServerRegistry.0"), e)); //$NON-NLS-1$
                }
            }
            // Using execution extensions.
            return (IOperationParticipant) element.createExecutableExtension(ATTR_CLASS);
        }
    }
}
