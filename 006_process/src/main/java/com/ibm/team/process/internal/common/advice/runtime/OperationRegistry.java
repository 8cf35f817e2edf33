package com.ibm.team.process.internal.common.advice.runtime;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

/** The operations (and events) the configuration points extension declares, by id. */
public class OperationRegistry extends ExtensionRegistryReader<IConfigurationElement> {

	/**
	 * Declarations by their "id" attribute; filled and emptied by the extension handlers below
	 * under this object's lock.
	 */
	private Map<String, IConfigurationElement> fOperations;

	public OperationRegistry(String pluginId, String extensionPoint) {
		super(pluginId, extensionPoint);
	}

	@Override
	protected void initialize() {
		// The map has to exist before the base reader initializes, since extensions may be
		// reported through handleExtensionAdded during it.
		fOperations = new HashMap<String, IConfigurationElement>();
		super.initialize();
	}

	@Override
	protected synchronized IConfigurationElement handleExtensionAdded(IConfigurationElement element) {
		String id = element.getAttribute("id"); //$NON-NLS-1$
		// An element without an id is still handed back but never indexed, so getOperation cannot
		// find it.
		if (id != null) {
			fOperations.put(id, element);
		}
		return element;
	}

	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element, IConfigurationElement descriptor) {
		fOperations.remove(element.getAttribute("id")); //$NON-NLS-1$
	}

	/** The declaration of an operation ("operation" or "projectOperation"), or null. */
	public IConfigurationElement getOperation(String id) {
		// start() runs outside the lock; only the map read shares the monitor with the add and
		// remove handlers.
		start();
		synchronized (this) {
			return fOperations.get(id);
		}
	}

	/** The name an operation is declared with, or its id. */
	public String getOperationName(String id) {
		IConfigurationElement operation = getOperation(id);
		String name = operation == null ? null : operation.getAttribute("name"); //$NON-NLS-1$
		// Falls back to the id both when nothing is declared and when the declaration has no name.
		return name != null ? name : id;
	}
}
