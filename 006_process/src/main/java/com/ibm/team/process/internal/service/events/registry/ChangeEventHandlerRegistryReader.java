/*
 * Tracks contributions to the eventHandlers extension point. For each added element it may start
 * an extension service descriptor built from the first extensionService child, and it indexes
 * eventHandler elements by their id attribute; removal undoes both. createEventHandler uses the
 * descriptor implementation when one exists and otherwise instantiates the class attribute. Add,
 * remove and id lookup all synchronize on this reader.
 */
package com.ibm.team.process.internal.service.events.registry;

import com.ibm.team.process.internal.service.Messages;
import com.ibm.team.process.service.IChangeEventHandler;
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
 * Reads the eventHandlers extension point
 */
public class ChangeEventHandlerRegistryReader extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IChangeEventHandler>>{

	
	private static final String TAG_EVENT_HANDLER = "eventHandler"; //$NON-NLS-1$
	private static final String ATTR_HANDLER_ID = "id";//$NON-NLS-1$
	private static final String ATTR_CLASS = "class";//$NON-NLS-1$

	/**
	 * Maps handler id to its configuration element and is only accessed while holding this
	 * reader's lock.
	 */
	private Map fEventHandlerExtensions;
	
	protected ChangeEventHandlerRegistryReader(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
		fEventHandlerExtensions = new HashMap();
	}

	@Override
	protected synchronized ExtensionServiceElementDescriptor<IChangeEventHandler> handleExtensionAdded(
			IConfigurationElement element) {
		ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = null;
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		// Only the first extensionService child is used; without one the descriptor stays null and
		// the element is still indexed.
		if (children.length > 0) {
			descriptor = new ExtensionServiceElementDescriptor<IChangeEventHandler>(children[0], IChangeEventHandler.class);
			try {
				descriptor.start();
			} catch (Exception e) {
				logError(Messages.getServerString("ChangeEventHandlerRegistry.1"), e); //$NON-NLS-1$
				// When the descriptor fails to start the element is not indexed by id either.
				return null;
			}
		}
		String name = element.getName();
		if (name.equals(TAG_EVENT_HANDLER)) {
			String id = element.getAttribute(ATTR_HANDLER_ID);
			if (id != null) {
				// A second element with the same id replaces the first one in the map.
				fEventHandlerExtensions.put(id, element);
			}
		}
		return descriptor;
	}

	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor)
			throws Exception {

		String name = element.getName();
		if (name.equals(TAG_EVENT_HANDLER)) {
			String id = element.getAttribute(ATTR_HANDLER_ID);
			if (id != null) {
				fEventHandlerExtensions.remove(id);
			}
		}

		// Stop failures are logged and not rethrown, so the id entry removed above stays removed.
		if (descriptor != null) {
			try {
				descriptor.stop();
			} catch (Exception e) {
				logError(Messages.getServerString("ChangeEventHandlerRegistry.2"), e); //$NON-NLS-1$
			}
		}
	}
	
	public IConfigurationElement getEventHandlerExtension(String id) {
		synchronized(this) {
			return (IConfigurationElement) fEventHandlerExtensions.get(id);
		}
	}
	
	public IChangeEventHandler createEventHandler(IConfigurationElement element) throws CoreException {

		// The descriptor is the one the base reader recorded for this element, if any.
		ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = (ExtensionServiceElementDescriptor<IChangeEventHandler>) getDescriptor(element);
		if (descriptor != null) {
			try {
				return descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				// Registry failures are reported as a CoreException carrying an error status for
				// the process service plug-in.
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ChangeEventHandlerRegistry.0"), e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// fall back on straight class creation
		return (IChangeEventHandler) element.createExecutableExtension(ATTR_CLASS);
	}
	
}
