/*
 * Keeps a single shared index of dynamic action providers contributed through the
 * dynamicActionProviders extension point, grouped by operation id. As extensions arrive, each
 * actionProvider element is recorded under its operationId, and an optional extensionService child
 * is started as a service descriptor. Removal undoes both and stops the descriptor. A lookup
 * returns providers for one operation: from the started descriptor when one exists, or created
 * from the element's class attribute otherwise. Each is passed through the caller's initializer.
 * Map reads and writes in add, remove and lookup happen under the instance lock.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderInitializer;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderRegistry;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Extension registry for dynamic action providers.
 */
public class DynamicActionProviderRegistry extends
	ExtensionRegistryReader<ExtensionServiceElementDescriptor<IDynamicActionProvider>>  implements IDynamicActionProviderRegistry
{
	/**
	 * The only instance; the constructor is private, so callers go through getInstance.
	 */
	private final static DynamicActionProviderRegistry fgInstance = new DynamicActionProviderRegistry("com.ibm.team.process.service", "dynamicActionProviders"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * XML tag for the actionProvider element
	 */
	private static final String TAG_ACTION_PROVIDER = "actionProvider"; //$NON-NLS-1$

	/**
	 * XML attribute for the actionProvider operationId attribute
	 */
	private static final String ATTR_OPERATION_ID = "operationId"; //$NON-NLS-1$
	
	/**
	 * XML attribute for the actionProvider implementation class attribute
	 */
	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
	
	/**
	 * Dynamic action providers keyed by the operation id
	 */
	private Map<String, List<IConfigurationElement>> fDynamicActionProviders;

	private DynamicActionProviderRegistry(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
	}
	
	public static DynamicActionProviderRegistry getInstance() {
		return fgInstance;
	}
	
	@Override
	protected void initialize() {
		// The map is created before super.initialize() so it already exists for any extension
		// callbacks the base class makes during initialization.
		fDynamicActionProviders = new HashMap<String, List<IConfigurationElement>>();
		super.initialize();
	}

	@Override
	protected synchronized ExtensionServiceElementDescriptor<IDynamicActionProvider> handleExtensionAdded(IConfigurationElement element) {
		ExtensionServiceElementDescriptor<IDynamicActionProvider> descriptor = null;
		// Only the first extensionService child is used. If starting it fails, the method returns
		// null before indexing, so that element is never listed for its operation.
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		if (children.length > 0) {
			
			descriptor = new ExtensionServiceElementDescriptor<IDynamicActionProvider>(children[0], IDynamicActionProvider.class);
			try {
				descriptor.start();
			} catch (Exception e) {
				logError(e.getMessage(), e);
				return null;
			}
		}
		String name = element.getName();
		// Elements with another name, or without an operationId, are not indexed but still return
		// their descriptor.
		if (name.equals(TAG_ACTION_PROVIDER))  {
			String id = element.getAttribute(ATTR_OPERATION_ID);
			if (id != null) {
				List<IConfigurationElement> actionProviders = fDynamicActionProviders.get(id);
				if (actionProviders == null) {
					actionProviders = new ArrayList<IConfigurationElement>();
					fDynamicActionProviders.put(id, actionProviders);
				}
				actionProviders.add(element);
			}
		}
		return descriptor;
	}
	
	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IDynamicActionProvider> descriptor) {
		String name = element.getName();
		if (name.equals(TAG_ACTION_PROVIDER))  {
			String id = element.getAttribute(ATTR_OPERATION_ID);
			if (id != null) {
				// only drop the removed provider; others for the same operation stay registered
				List<IConfigurationElement> actionProviders = fDynamicActionProviders.get(id);
				if (actionProviders != null) {
					actionProviders.remove(element);
					// An operation whose last provider is removed is dropped from the map, so
					// lookups treat it the same as one never registered.
					if (actionProviders.isEmpty()) {
						fDynamicActionProviders.remove(id);
					}
				}
			}
		}
		// The descriptor is stopped after unindexing; a failure to stop is only logged.
		if (descriptor != null) {
			try {
				descriptor.stop();
			} catch (Exception e) {
				logError(e.getMessage(), e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderRegistry#getDynamicActionProviders(java.lang.String, com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderInitializer)
	 */
	public IDynamicActionProvider[] getDynamicActionProviders(String operationIdentifier, IDynamicActionProviderInitializer initializer) {
		start();
		List<IConfigurationElement> actionProviderElements = null;
		synchronized (this) {
		  // The list is fetched under the same lock that the add and remove handlers hold.
		  actionProviderElements = fDynamicActionProviders.get(operationIdentifier);
		}
		if (actionProviderElements != null && actionProviderElements.size() > 0) {
			List<IDynamicActionProvider> actionProviders = new ArrayList<IDynamicActionProvider>();
			for (IConfigurationElement element : actionProviderElements) {
				try {
					IDynamicActionProvider actionProvider = null;
					@SuppressWarnings("unchecked")
					ExtensionServiceElementDescriptor<IDynamicActionProvider> descriptor = (ExtensionServiceElementDescriptor<IDynamicActionProvider>) getDescriptor(element);
					// A registered descriptor supplies the implementation; otherwise one is
					// created from the element's class attribute. Registry or core failures are
					// logged and that provider is left out, so an operation with two providers
					// where one fails yields a one-element array.
					if(descriptor != null) {
						actionProvider = descriptor.getImplementation();
					} else {
						actionProvider = (IDynamicActionProvider) element.createExecutableExtension(ATTR_CLASS);
					}
					initializer.initialize(actionProvider);
					actionProviders.add(actionProvider);
				} catch (TeamServiceRegistryException e) {
					logError(e.getMessage(), e);
				} catch (CoreException e) {
					logError(e.getMessage(), e);
				}
				
			}
			return actionProviders.toArray(new IDynamicActionProvider[0]);
		}

		// An unknown operation id gives an empty array, never null.
		return new IDynamicActionProvider[0];
	}
}
