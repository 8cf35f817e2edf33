/*
 * Tracks contributions to a handler extension point and groups eventHandler elements by their
 * eventCategory attribute. An element is listed only when both eventCategory and class are set,
 * and an element with a started descriptor keeps that descriptor. Removal drops the entries in
 * that category with the same class and stops the descriptor. Lookups return array snapshots, and
 * createEventHandler prefers the descriptor implementation over direct instantiation of the class
 * attribute. All access to the category map synchronizes on this reader.
 */
package com.ibm.team.process.internal.service.events.registry;

import com.ibm.team.process.internal.service.Messages;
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

public class HardCodedChangeEventHandlerRegistryReader extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IChangeEventHandler>>{

	
	private static final String TAG_EVENT_HANDLER = "eventHandler";//$NON-NLS-1$
	private static final String ATTR_EVENT_CATEGORY = "eventCategory";//$NON-NLS-1$
	private static final String ATTR_CLASS = "class";//$NON-NLS-1$

	/**
	 * Maps event category to a list of configuration elements in the order they were added,
	 * guarded by this reader's lock.
	 */
	private Map fEventHandlerExtensions;
	
	protected HardCodedChangeEventHandlerRegistryReader(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
		fEventHandlerExtensions = new HashMap();
	}

	@Override
	protected synchronized ExtensionServiceElementDescriptor<IChangeEventHandler> handleExtensionAdded(
			IConfigurationElement element) {
		ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = null;
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		if (children.length > 0) {
			descriptor = new ExtensionServiceElementDescriptor<IChangeEventHandler>(children[0], IChangeEventHandler.class);
			try {
				descriptor.start();
			} catch (Exception e) {
				logError(Messages.getServerString("ChangeEventHandlerRegistry.1"), e); //$NON-NLS-1$
				// If the descriptor cannot start, the element is neither returned nor added to any
				// category list.
				return null;
			}
		}
		String name = element.getName();
		if (name.equals(TAG_EVENT_HANDLER)) {
			String eventCategory = element.getAttribute(ATTR_EVENT_CATEGORY);
			String clazz = element.getAttribute(ATTR_CLASS);
			// For example, two handlers contributed with eventCategory "x" end up as a two-element
			// list under "x", in the order they were added.
			if (eventCategory != null && clazz != null) {
				List handlers = (List) fEventHandlerExtensions.get(eventCategory);
				if (handlers == null) {
					handlers = new ArrayList();
					fEventHandlerExtensions.put(eventCategory, handlers);
				}
				handlers.add(element);
			}
			else
				logError(Messages.getServerString("ChangeEventHandlerRegistry.1"), new Throwable()); //$NON-NLS-1$
		}
		return descriptor;
	}

	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor)
			throws Exception {

		String name = element.getName();
		if (name.equals(TAG_EVENT_HANDLER)) {
			String eventCategory = element.getAttribute(ATTR_EVENT_CATEGORY);
			String clazz = element.getAttribute(ATTR_CLASS);
			if (eventCategory != null && clazz != null) {
				List extensionElements = (List) fEventHandlerExtensions.get(eventCategory);
				// Every element in the category whose class equals the removed element's class is
				// dropped, so duplicate contributions of one class go together.
				for (Iterator iterator = extensionElements.listIterator(); iterator.hasNext();) {
					IConfigurationElement configuration = (IConfigurationElement) iterator.next();
					if (clazz.equals(configuration.getAttribute(ATTR_CLASS)))
						iterator.remove();
				}
			}
		}

		// Stop failures are only logged, so the removal above is kept.
		if (descriptor != null) {
			try {
				descriptor.stop();
			} catch (Exception e) {
				logError(Messages.getServerString("ChangeEventHandlerRegistry.2"), e); //$NON-NLS-1$
			}
		}
	}
	
	public IConfigurationElement[] getEventHandlerExtensions(String eventCategory) {
		synchronized(this) {
			List extensions = (List) fEventHandlerExtensions.get(eventCategory);
			if (extensions != null)
				return (IConfigurationElement[]) extensions.toArray(new IConfigurationElement[0]);
			return new IConfigurationElement[0];
		}
	}
	
	public IChangeEventHandler createEventHandler(IConfigurationElement element) throws CoreException {

		// The descriptor is the one the base reader recorded for this element, if any.
		ExtensionServiceElementDescriptor<IChangeEventHandler> descriptor = (ExtensionServiceElementDescriptor<IChangeEventHandler>) getDescriptor(element);
		if (descriptor != null) {
			try {
				return descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ChangeEventHandlerRegistry.0"), e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// fall back on straight class creation
		return (IChangeEventHandler) element.createExecutableExtension(ATTR_CLASS);
	}
	
}
