/*
 * Collects process definition delete participants from an extension point, grouped by the
 * namespace id of the contributing plugin. Adding an element builds a descriptor from its first
 * extensionService child and starts it once; removing an element stops the descriptor if it was
 * present. getDeleteParticipants starts reading, sorts the contributing bundles by dependency, and
 * gathers every descriptor's implementation in that order, with all map access under this object's
 * lock.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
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

public class ProcessDefinitionDeleteParticipantRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>> {
	
	/**
	 * Maps a plugin namespace id to the set of descriptors that plugin contributed.
	 */
	private Map<String,Set<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>>> fElementMap;
	
	public ProcessDefinitionDeleteParticipantRegistry() {
		super("com.ibm.team.process.service", "processDefinitionDeleteParticipants"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#initialize()
	 */
	@Override
	protected void initialize() {
		// The map is created here, before the superclass initialization runs.
		fElementMap = new HashMap<String,Set<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>>>();
		super.initialize();
	}

	@Override
	protected ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService> handleExtensionAdded(final IConfigurationElement element) throws TeamServiceRegistryException {
		synchronized (this) {
		String pluginId = element.getNamespaceIdentifier();
		Set<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>> pluginExtensions = fElementMap.get(pluginId);
		// An empty set is stored for the plugin even if no descriptor is built from this element.
		if (pluginExtensions == null) {
			pluginExtensions = new HashSet<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>>();
			fElementMap.put(pluginId, pluginExtensions);
		}
		
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		// Elements without an extensionService child return null; only the first such child is
		// used.
		if (children.length > 0) {
			ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService> descriptor =
				new ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>(children[0],IProcessDefinitionDeleteParticipantService.class) {
				@Override
				public boolean equals(Object obj) {
					// Equality and hash follow the contributing element, so adding a second
					// descriptor for the same element leaves the set unchanged.
					return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
				}
				@Override
				public int hashCode() {
					return element.hashCode();
				}
			};
			
			// Only newly added descriptors are started, so a duplicate is never started twice.
			if (pluginExtensions.add(descriptor)) {
				descriptor.start();
			}
				
			return descriptor;
		}
		}
		return null;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService> descriptor) throws Exception {
		synchronized (this) {
		String pluginId = element.getNamespaceIdentifier();
		Set<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>> pluginExtensions = fElementMap.get(pluginId);
		if (pluginExtensions != null) {
			// stop() is called only for a descriptor that was removed from the set.
			if (pluginExtensions.remove(descriptor)) {
				descriptor.stop();
			}
		}
		}
	}
	
	public IProcessDefinitionDeleteParticipantService[] getDeleteParticipants() throws CoreException, TeamServiceRegistryException {
		// start() runs outside the lock, before the map is read.
		start();
		synchronized (this) {
			State state = Platform.getPlatformAdmin().getState(false);
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions = new ArrayList();
			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				BundleDescription[] descriptions = state.getBundles(pluginId);
				// Only the first bundle for each plugin id is used; ids with no bundle in the
				// platform state are skipped, and so are their participants.
				if (descriptions.length > 0) {
					bundleDescriptions.add(descriptions[0]);
				}
			}
			BundleDescription[] bundles = (BundleDescription[])bundleDescriptions.toArray(new BundleDescription[bundleDescriptions.size()]);
			// sortBundles orders the array in place with prerequisites first; a
			// NullPointerException from it is ignored and the original order is kept.
			try {
				state.getStateHelper().sortBundles(bundles);
			} catch (NullPointerException e) {
				// suppress
			}
			
			// Example: with plugins X and Y where Y depends on X, X's participants are listed
			// before Y's.
			List<IProcessDefinitionDeleteParticipantService> participants = new ArrayList<IProcessDefinitionDeleteParticipantService>();
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();
				Set<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>> pluginExtensions = fElementMap.get(pluginId);
				// Any failure to get an implementation propagates and no array is returned.
				for (Iterator<ExtensionServiceElementDescriptor<IProcessDefinitionDeleteParticipantService>> iter = pluginExtensions.iterator();iter.hasNext();) {
					IProcessDefinitionDeleteParticipantService participant = iter.next().getImplementation();
					participants.add(participant);
				}
			}
			return (IProcessDefinitionDeleteParticipantService[])participants.toArray(new IProcessDefinitionDeleteParticipantService[participants.size()]);
		}
	}
}
