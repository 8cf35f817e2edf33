/*
 * Reads the processDefinitionExportParticipants extensions of com.ibm.team.process.service and
 * turns them into participant service instances. Descriptors are grouped in fElementMap by the
 * namespace id of the contributing plug-in. The add handler, the remove handler and
 * getExportParticipants all synchronize on the registry, so the map is never changed during a
 * read. getExportParticipants orders the implementations by the bundle order that the platform
 * state's sortBundles produces, or leaves them unsorted if sorting throws NullPointerException.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IProcessDefinitionExportParticipantService;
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

public class ProcessDefinitionExportParticipantRegistry
		extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>> {
	/**
	 * Maps each plug-in namespace id to its descriptors; a set per plug-in keeps one descriptor
	 * for each extension element.
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>>> fElementMap;

	public ProcessDefinitionExportParticipantRegistry() {
		super("com.ibm.team.process.service", "processDefinitionExportParticipants"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void initialize() {
		// The map is created before super.initialize() runs, so it exists before any extension is
		// handled through this reader.
		fElementMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>>>();
		super.initialize();
	}

	@Override
	protected ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService> handleExtensionAdded(
			final IConfigurationElement element) throws TeamServiceRegistryException {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();

			Set<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>> pluginExtensions = fElementMap
					.get(pluginId);
			if (pluginExtensions == null) {
				pluginExtensions = new HashSet<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>>();
				fElementMap.put(pluginId, pluginExtensions);
			}

			// Only the first extensionService child is used. An element without one still leaves
			// an empty set for its plug-in and returns null.
			IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
			if (children.length > 0) {
				ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService> descriptor = new ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>(
						children[0], IProcessDefinitionExportParticipantService.class) {
					// Equality and hash code follow the extension element, so adding the same
					// element twice keeps a single entry and starts it only once.
					@Override
					public boolean equals(Object obj) {
						return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
					}

					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};
				// start() runs only for a newly added descriptor, and stop() below runs only if a
				// descriptor was actually removed, so each descriptor is started and stopped at
				// most once through this map.
				boolean result = pluginExtensions.add(descriptor);
				if (result)
					descriptor.start();
				return descriptor;
			}
			return null;
		}
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService> descriptor) throws Exception {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();

			Set<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>> pluginExtensions = fElementMap
					.get(pluginId);
			if (pluginExtensions != null) {
				boolean result = pluginExtensions.remove(descriptor);
				if (result)
					descriptor.stop();
			}
		}
	}

	public IProcessDefinitionExportParticipantService[] getExportParticipants()
			throws CoreException, TeamServiceRegistryException {
		// start() is called first so the extensions are read into fElementMap before it is
		// consulted.
		start();
		synchronized (this) {
			State state = Platform.getPlatformAdmin().getState(false);
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions = new ArrayList();

			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();

				// Each plug-in id is resolved to its first bundle description; ids with no bundle
				// in the state are skipped and contribute no participants.
				BundleDescription[] descriptions = state.getBundles(pluginId);
				if (descriptions.length > 0)
					bundleDescriptions.add(descriptions[0]);
			}
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions
					.toArray(new BundleDescription[bundleDescriptions.size()]);
			try {
				state.getStateHelper().sortBundles(bundles);
			} catch (NullPointerException e) {
				// leave the bundles unsorted
			}
			List<IProcessDefinitionExportParticipantService> participants = new ArrayList<IProcessDefinitionExportParticipantService>();
			// Within one bundle, descriptors come out in HashSet order, which is unspecified; only
			// the order across bundles follows the sort.
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();

				Set<ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>> pluginExtensions = fElementMap
						.get(pluginId);
				for (Iterator iter = pluginExtensions.iterator(); iter.hasNext();) {
					ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService> descriptor = (ExtensionServiceElementDescriptor<IProcessDefinitionExportParticipantService>) iter
							.next();
					IProcessDefinitionExportParticipantService participant = descriptor
							.getImplementation();
					participants.add(participant);
				}
			}
			return participants
					.toArray(new IProcessDefinitionExportParticipantService[participants.size()]);
		}
	}
}
