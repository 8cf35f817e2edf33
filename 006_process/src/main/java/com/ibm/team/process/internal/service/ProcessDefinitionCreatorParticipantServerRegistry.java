/*
 * Collects process definition creator participants from an extension point, grouped by the plugin
 * that contributed them. The add and remove handlers start and stop a descriptor per contributing
 * element, and they guard the shared map with this object's lock. getCreatorParticipants starts
 * reading, orders the contributing plugins by bundle dependency, and returns each descriptor's
 * implementation in that order.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IProcessDefinitionCreatorParticipants;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;

public class ProcessDefinitionCreatorParticipantServerRegistry extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>> {

	/**
	 * Maps a contributing plugin's namespace id to the descriptors it contributed; accessed only
	 * under this object's lock.
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>>> fCreatorMap;

	public ProcessDefinitionCreatorParticipantServerRegistry() {
		super("com.ibm.team.process.service", //$NON-NLS-1$
			"processDefinitionCreatorParticipants"); //$NON-NLS-1$
	}

	@Override
	protected void initialize() {
		fCreatorMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>>>();
		super.initialize();
	}

	@Override
	protected ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants> handleExtensionAdded(
			final IConfigurationElement element) throws Exception {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>> extensionSets = fCreatorMap
				.get(pluginId);
			// The plugin gets an entry even when the element has no extensionService child, so it
			// still appears among the plugin ids that are sorted later.
			if (extensionSets == null) {
				extensionSets = new HashSet<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>>();
				fCreatorMap.put(pluginId, extensionSets);
			}

			IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
			// Only the first extensionService child is used; an element without one yields null.
			if (children.length > 0) {
				ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants> extension = new ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>(
						children[0], IProcessDefinitionCreatorParticipants.class) {
					@Override
					public boolean equals(Object obj) {
						// Equality and hash are tied to the contributing configuration element, so
						// a second descriptor for the same element counts as a duplicate in the
						// set.
						return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
					}

					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};
				// A duplicate is not started again but is still returned.
				if (extensionSets.add(extension))
					extension.start();
				return extension;
			}
		}
		return null;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants> descriptor)
			throws Exception {
		synchronized (this) {
			String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>> pluginExtensions = fCreatorMap
				.get(pluginId);
			if (pluginExtensions != null) {
				// stop() runs only when the descriptor was actually in the plugin's set.
				if (pluginExtensions.remove(descriptor)) {
					descriptor.stop();
				}
			}
		}
	}

	public IProcessDefinitionCreatorParticipants[] getCreatorParticipants() throws CoreException,
			TeamServiceRegistryException {
		// start() runs before taking the lock.
		start();
		synchronized (this) {
			State state = Platform.getPlatformAdmin().getState(false);
			Set<String> pluginIds = fCreatorMap.keySet();
			List bundleDescriptions = new ArrayList();
			for (String pluginId : pluginIds) {
				BundleDescription[] descriptions = state.getBundles(pluginId);
				// Only the first bundle found for each plugin id is kept; plugin ids with no
				// bundle in the state are dropped along with their participants.
				if (descriptions.length > 0) {
					bundleDescriptions.add(descriptions[0]);
				}
			}
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions
				.toArray(new BundleDescription[bundleDescriptions.size()]);
			// sortBundles reorders the array in place so that prerequisite bundles come first; if
			// it throws a NullPointerException, the unsorted order is kept.
			try {
				state.getStateHelper().sortBundles(bundles);
			} catch (NullPointerException e) {
				// suppress
			}

			// Example: if plugin B requires plugin A, A's participants precede B's in the result;
			// within one plugin the order follows the HashSet.
			List<IProcessDefinitionCreatorParticipants> participants = new ArrayList<IProcessDefinitionCreatorParticipants>();
			for (BundleDescription bundle : bundles) {
				// The symbolic name matches the namespace id used as the key when the descriptor
				// was added.
				String pluginId = bundle.getSymbolicName();
				Set<ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants>> pluginExtensions = fCreatorMap
					.get(pluginId);

				for (ExtensionServiceElementDescriptor<IProcessDefinitionCreatorParticipants> descriptor : pluginExtensions) {
					// A failure to get the implementation propagates as
					// TeamServiceRegistryException and aborts the whole call.
					IProcessDefinitionCreatorParticipants creatorParticipant = descriptor.getImplementation();
					participants.add(creatorParticipant);
				}
			}
			return participants.toArray(new IProcessDefinitionCreatorParticipants[participants.size()]);
		}
	}
}
