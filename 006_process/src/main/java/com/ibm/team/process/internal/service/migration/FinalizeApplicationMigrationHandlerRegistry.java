/*
 * Gathers migration handler descriptors contributed to the extension point, grouped by the
 * contributing plug-in's namespace, and returns their implementations in bundle dependency order.
 * The shared map is rebuilt in initialize, and the add, remove and read methods all update or read
 * it under the instance lock. A descriptor is started when it first enters its plug-in's set and
 * stopped when it leaves. getMigrationHandlers first calls the inherited start(), then matches
 * each plug-in id to a bundle in the platform state, sorts those bundles, and collects every
 * descriptor's implementation in that order.
 */
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;

/**
 * The registry of finalize application migration handlers. Handlers contributed through
 * the extension point "finalizeApplicationMigrationHandlers" are loaded from here and
 * returned by {@link #getMigrationHandlers()}.
 */
public class FinalizeApplicationMigrationHandlerRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> {
    
	/**
	 * The plug-in id and extension point name go to the superclass to pick the extension point
	 * that is read. The third name selects the service child element inside each contribution.
	 */
	private static final String TEAM_PROCESS_SERVICE_PLUGIN_ID = "com.ibm.team.process.service"; //$NON-NLS-1$
	private static final String EXT_FINALIZE_APPLICATION_MIGRATION_HANDLERS = "finalizeApplicationMigrationHandlers"; //$NON-NLS-1$
	private static final String EXT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$
	
	/**
	 * The singleton instance
	 */
	public static final FinalizeApplicationMigrationHandlerRegistry INSTANCE = new FinalizeApplicationMigrationHandlerRegistry();
	
	/**
	 * Maps a contributing plug-in's namespace id to the set of its started descriptors. A key is
	 * added on the first contribution from that plug-in and is never removed here, so a plug-in
	 * whose descriptors were all removed keeps an empty set.
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>>> fElementMap;
	
	public FinalizeApplicationMigrationHandlerRegistry() {
		super(TEAM_PROCESS_SERVICE_PLUGIN_ID, EXT_FINALIZE_APPLICATION_MIGRATION_HANDLERS);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#initialize()
	 */
	@Override
	protected void initialize() {
		// A fresh map replaces any earlier one, and it is assigned before the superclass step runs
		// so that the map already exists during that step.
		fElementMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>>>();
		super.initialize();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> handleExtensionAdded(IConfigurationElement element) throws TeamServiceRegistryException {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> pluginExtensions = fElementMap.get(pluginId);
			if (pluginExtensions == null) {
				pluginExtensions = new HashSet<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>>();
				fElementMap.put(pluginId, pluginExtensions);
			}
			IConfigurationElement[] children = element.getChildren(EXT_EXTENSION_SERVICE);
			// Only the first extensionService child is wrapped. A contribution without one returns
			// null, but its plug-in still gets an empty entry in the map.
			if (children.length > 0) {
				ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> descriptor = new ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>(children[0],
						IFinalizeApplicationMigrationHandler.class) {
					@Override
					public boolean equals(Object obj) {
						// Equality and hash come from the wrapped configuration element. For two
						// descriptors A and B wrapping equal elements, A.equals(B) falls to
						// B.equals(elementA), which returns elementB.equals(elementA), so a second
						// descriptor for the same element is treated as a duplicate in the set.
						return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
					}
					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};
				// start() runs only when the descriptor actually entered the set, so an element
				// that is added again does not start a second descriptor.
				if (pluginExtensions.add(descriptor)) {
					descriptor.start();
				}
				return descriptor;
			}
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#handleExtensionRemoved(org.eclipse.core.runtime.IConfigurationElement, java.lang.Object)
	 */
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> descriptor) throws Exception {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> pluginExtensions = fElementMap.get(pluginId);
			if (pluginExtensions != null) {
				// Removal matches through the element-based equals above, and stop() runs only for
				// a descriptor that was stored.
				if (pluginExtensions.remove(descriptor)) {
					descriptor.stop();
				}
			}
		}
	}
		
	/**
	 * Returns the migration handlers in their registered sorted order. An empty array will be 
	 * returned if there are none.
	 * 
	 * @return the migration handlers in their registered sorted order.
	 * @throws CoreException
	 * @throws TeamServiceRegistryException 
	 */
	public IFinalizeApplicationMigrationHandler[] getMigrationHandlers() throws CoreException, TeamServiceRegistryException {
		// The inherited start() reads the registry before the map is used.
		start();
		synchronized (this) {
			// This is the platform's current resolver state in read-only form. It is used to turn
			// plug-in ids into bundle descriptions for sorting.
			State state = Platform.getPlatformAdmin().getState(false);
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions= new ArrayList();
			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				BundleDescription[] descriptions = state.getBundles(pluginId);
				// A plug-in id with no bundle in the state is dropped, so its handlers are not
				// returned. When several bundles share the id, only the first is used.
				if (descriptions.length > 0) {
					bundleDescriptions.add(descriptions[0]);
				}
			}
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions.toArray(new BundleDescription[bundleDescriptions.size()]);
			try {
				// Bundles are sorted by their dependencies, so if bundle B requires bundle A, A's
				// handlers come before B's. If sorting throws, the order is the map's key
				// iteration order.
				state.getStateHelper().sortBundles(bundles);
			} catch (NullPointerException e) {
				// sorting failed; keep the unsorted order
			}			
			List<IFinalizeApplicationMigrationHandler> participants= new ArrayList<IFinalizeApplicationMigrationHandler>();
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();
				Set<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> pluginExtensions = fElementMap.get(pluginId);
				// Within one plug-in, handlers follow the set's iteration order, not the order of
				// contribution.
				Iterator<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> iter = pluginExtensions.iterator();
				while (iter.hasNext()) {
					ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> descriptor = iter.next();
					IFinalizeApplicationMigrationHandler participant = descriptor.getImplementation();
					participants.add(participant);
				}
			}
			// If no bundle was resolved, this returns an empty array.
			return participants.toArray(new IFinalizeApplicationMigrationHandler[participants.size()]);
		}
	}

}
