/*
 * Loads XML converter instances from extension contributions into a map keyed by an id attribute
 * that each subclass names through getIdAttribute. The extension add and remove callbacks update
 * that map, and getConverter calls start() before reading it. The map is only read or written
 * under the instance's monitor, except where initialize() creates it.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.service.ProcessServicePlugin;
import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Common registry for xml converters.  Manages the Item
 * type converter extensionpoint
 */
public abstract class AbstractXMLConverterRegistry extends ExtensionRegistryReader {
	
	private static final String TAG_CONVERTER = "converter";  //$NON-NLS-1$
	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
	
	private Map<String, IXMLConverter> fConverters;
	
	protected AbstractXMLConverterRegistry(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
	}
	
	/**
	 * Returns the id attribute
	 */
	protected abstract String getIdAttribute();

	@Override
	protected void initialize() {
		// The map is created before super.initialize() runs, so it exists for any extension
		// callback that call may trigger; without it, put or remove would throw a
		// NullPointerException.
		fConverters = new HashMap<String, IXMLConverter>();
		super.initialize();
	}
	
	@Override
	protected synchronized Object handleExtensionAdded(IConfigurationElement element) {
		String name = element.getName();
		if (name.equals(TAG_CONVERTER)) {
			String id = element.getAttribute(getIdAttribute());
			if (id != null) {
				try {
					// A repeated id replaces the earlier converter. If instantiation fails, the
					// error is logged and nothing is stored, so later lookups of that id return
					// null.
					fConverters.put(id, (IXMLConverter)element.createExecutableExtension(ATTR_CLASS));
				} catch (CoreException e) {
					ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("AbstractXMLConverterRegistry.0"), e)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return null;
	}
	
	/**
	 * Elements that are not named converter, or that have no id attribute, are ignored; removing
	 * an unknown id changes nothing, and the method still returns true.
	 */
	protected synchronized boolean handleExtensionRemoved(IConfigurationElement element) {
		String name = element.getName();
		if (name.equals(TAG_CONVERTER)) {
			String id = element.getAttribute(getIdAttribute());
			if (id != null)
				fConverters.remove(id);
		}
		return true;
	}
	
	public IXMLConverter getConverter(String id) {
		start();
		// This uses the same monitor as the synchronized handlers, so a lookup does not run while
		// a handler is changing the map; an unregistered id yields null.
		synchronized(this) {
			return fConverters.get(id);
		}
	}
	
}
