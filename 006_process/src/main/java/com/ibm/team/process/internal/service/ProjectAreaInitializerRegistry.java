/*
 * Reads the projectAreaInitializers extension point of the process service bundle, keeping one set
 * of descriptors per contributing plug-in id, and hands out initializer instances in bundle
 * dependency order. Extension add and remove callbacks fill and drain the map under the instance
 * lock; getInitializers calls start() first, then takes the same lock, maps each plug-in id to its
 * bundle, sorts the bundles and collects one implementation per descriptor.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IProjectAreaInitializer;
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

public class ProjectAreaInitializerRegistry extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProjectAreaInitializer>> {

	/**
	 * Keyed by the contributing namespace identifier; null until initialize runs.
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IProjectAreaInitializer>>> fElementMap;

	protected ProjectAreaInitializerRegistry() {
		super("com.ibm.team.process.service", "projectAreaInitializers"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
    protected void initialize() {
        // Replaced on every initialize, dropping any descriptors held before.
        fElementMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IProjectAreaInitializer>>>();
        super.initialize();
    }
	
	@Override
	protected ExtensionServiceElementDescriptor<IProjectAreaInitializer> handleExtensionAdded(final IConfigurationElement element) throws TeamServiceRegistryException	{
		synchronized(this){
			final String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProjectAreaInitializer>> pluginExtensions = fElementMap.get(pluginId);
			// The plug-in gets an entry even without an extensionService child, so it still takes
			// part in bundle lookup but adds nothing.
			if(pluginExtensions == null){
				pluginExtensions = new HashSet<ExtensionServiceElementDescriptor<IProjectAreaInitializer>>();
				fElementMap.put(pluginId, pluginExtensions);
			}
			IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
			// Only the first extensionService child is used; an element without one yields null.
			if(children.length > 0){
				// Equality and hash follow the extension's configuration element, so a second add
				// of the same element is not kept twice in the set.
				ExtensionServiceElementDescriptor<IProjectAreaInitializer> descriptor = new ExtensionServiceElementDescriptor<IProjectAreaInitializer>(children[0], IProjectAreaInitializer.class) {
					@Override
					public boolean equals(Object obj) {
						return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
					}
					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};
				// Only a newly added descriptor is started; a duplicate is still returned but left
				// unstarted.
				if(pluginExtensions.add(descriptor)){
					descriptor.start();
				}
				return descriptor;
			}
			
			return null;
		}
	}
	
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IProjectAreaInitializer> descriptor) throws Exception {
		synchronized (this) {
			final String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProjectAreaInitializer>> pluginExtensions = fElementMap.get(pluginId);
			if (pluginExtensions != null) {
				// stop() runs only if the descriptor was in the set.
				if (pluginExtensions.remove(descriptor)) {
					descriptor.stop();
				}
			}
		}
	}
	
	public IProjectAreaInitializer[] getInitializers() throws CoreException, TeamServiceRegistryException {
		// start() is called outside the lock, before the map is read.
		start();
		synchronized(this){
			//Use OSGi API to get the correct plugin order
			State state = Platform.getPlatformAdmin().getState(false);
			
			//get all bundles for plugins that defined extension points
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions = new ArrayList();
			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				BundleDescription[] descriptions = state.getBundles(pluginId);
				// If several bundles share the id only the first is kept; an id with none in the
				// platform state is skipped.
				if(descriptions.length > 0){
					bundleDescriptions.add(descriptions[0]);
				}

			}
			//sort them by dependency order
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions.toArray(new BundleDescription[bundleDescriptions.size()]);
			try{
				// Sorts the array in place by dependency; on NullPointerException the order stays
				// as the map's key order, which is not defined.
				state.getStateHelper().sortBundles(bundles);
			}
			catch(NullPointerException e){
				//continue without the sort.
			}
			
			//for each bundle, add its initializers to the return array
			List<IProjectAreaInitializer> initializers = new ArrayList<IProjectAreaInitializer>();
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();
				Set<ExtensionServiceElementDescriptor<IProjectAreaInitializer>> pluginExtensions = fElementMap.get(pluginId);
				// The set is looked up by the bundle's symbolic name, the same id used to find the
				// bundle.
				Iterator<ExtensionServiceElementDescriptor<IProjectAreaInitializer>> iter = pluginExtensions.iterator();
				while (iter.hasNext()) {
					ExtensionServiceElementDescriptor<IProjectAreaInitializer> descriptor = iter.next();
					// Each implementation is added exactly as returned, with no null filter.
					IProjectAreaInitializer initializer = descriptor.getImplementation();
					initializers.add(initializer);
				}
			}
			return initializers.toArray(new IProjectAreaInitializer[initializers.size()]);
		}
	}

}
