package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.process.service.configurationmanagement.IProjectAreaOptInParticipant;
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
 * Registers all contributions to the
 * {@code com.ibm.team.process.service.projectAreaOptInParticipants} extension
 * point.
 * 
 * Plug-ins can register a {@link com.ibm.team.process.service.configurationmanagement.IProjectAreaOptInParticipant}
 * to run in the Project Area.
 */
public class ProjectAreaOptInParticipantRegistry extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>> {
	/**
	 * The id of the extension point {@value}
	 */
	private static final String EXT_POINT_ID_PROJECT_AREA_OPT_IN_PARTICIPANTS = "projectAreaOptInParticipants"; //$NON-NLS-1$

	/**
	 * Public Singleton for access to the extension registry.
	 */
	public final static ProjectAreaOptInParticipantRegistry INSTANCE = new ProjectAreaOptInParticipantRegistry();

	/**
	 * Associates participants contributed by each plug-in
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>>> fElementMap;

	/**
	 * Basic constructor
	 */
	private ProjectAreaOptInParticipantRegistry() {
		// Reads contributions to com.ibm.team.process.service.projectAreaOptInParticipants.
		super("com.ibm.team.process.service", //$NON-NLS-1$
				EXT_POINT_ID_PROJECT_AREA_OPT_IN_PARTICIPANTS);
	}

	/**
	 * Basic initialization of lifecycles and the element map
	 */
	@Override
	protected void initialize() {
		// The map is created before super.initialize(), because initialize may deliver extensions
		// to handleExtensionAdded, which needs the map.
		fElementMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>>>();
		super.initialize();
	}

	@Override
	protected ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant> handleExtensionAdded(
			final IConfigurationElement element)
			throws TeamServiceRegistryException {
		// Synchronized to handle concurrent additions/removals from the
		// registry
		synchronized (this) {
			final String pluginId = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>> pluginExtensions = this
					.fElementMap.get(pluginId);
			if (pluginExtensions == null) {
				// Create a new set for the plug-in
				pluginExtensions = new HashSet<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>>();

				// Make the set available for other extensions from this plug-in
				this.fElementMap.put(pluginId, pluginExtensions);
			}

			// There's in theory always at least 1 child, but we're defensive
			final IConfigurationElement[] children = element
					.getChildren("extensionService"); //$NON-NLS-1$
			if (children.length > 0) {
				// Descriptor equality follows the configuration element, so adding the same
				// element twice does not start it twice, and removal matches by element.
				final ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant> descriptor = new ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>(
						children[0], IProjectAreaOptInParticipant.class) {
					@Override
					public boolean equals(final Object object) {
						return element.equals(object) || (object != null && object.getClass() == getClass() && object.equals(element));
					}

					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};

				// Add the plug-in implementations to the set
				// Note calls start for non-started implementations
				if (pluginExtensions.add(descriptor)) {
					// Start runs only when the descriptor is newly added.
					descriptor.start();
				}

				return descriptor;
			}

			// Should never get here, but keep the compiler happy
			return null;
		}
	}

	@Override
	protected void handleExtensionRemoved(
			final IConfigurationElement element,
			final ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant> toRemove) throws Exception {
		// Synchronized to handle concurrent additions/removals from the
		// registry
		synchronized (this) {
			final String pluginId = element.getNamespaceIdentifier();
			final Set<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>> pluginExtensions = this.fElementMap.get(pluginId);
			if (pluginExtensions != null) {
				if (pluginExtensions.remove(toRemove)) {
					// Stop runs only when the descriptor was actually present.
					toRemove.stop();
				}
			}
		}
	}
	
	/**
	 * 
	 * @return array of IProjectAreaOptInParticipant objects contributed to the
	 *         {@code com.ibm.team.process.service.projectAreaOptInParticipants} extension point
	 * @throws CoreException
	 * @throws TeamServiceRegistryException
	 */
	public IProjectAreaOptInParticipant[] getParticipants() throws CoreException, TeamServiceRegistryException {
		// Make sure the registry has been started
		this.start();

		// Synchronized to handle concurrent additions/removals from the
		// registry while the participants are collected and sorted.
		synchronized (this) {
			// Participants are ordered by sorting their contributing bundles by dependency, so a
			// plug-in's participants run after those of bundles it depends on.
			final State state = Platform.getPlatformAdmin().getState(false);

			// Get a list of the plug-in IDs for which we have contributions
			final Set<String> pluginIds = this.fElementMap.keySet();
			final List<BundleDescription> bundleDescriptions = new ArrayList<BundleDescription>();
			for (String pluginId : pluginIds) {
				final BundleDescription[] descriptions = state.getBundles(pluginId);
				// Plug-ins not present in the platform state are skipped, and their participants
				// are never returned.
				if (descriptions.length > 0) {
					bundleDescriptions.add(descriptions[0]);
				}
			}

			final BundleDescription[] bundles = bundleDescriptions
					.toArray(new BundleDescription[bundleDescriptions.size()]);
			try {
				// A NullPointerException from sorting is ignored; the bundles keep their unsorted
				// map order.
				state.getStateHelper().sortBundles(bundles);
			} catch (NullPointerException npe) {
			}

			List<IProjectAreaOptInParticipant> participants = new ArrayList<IProjectAreaOptInParticipant>();					
			for (int i = 0; i < bundles.length; i++) {
				final String pluginId = bundles[i].getSymbolicName();

				final Set<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>> pluginExtensions = this.fElementMap
						.get(pluginId);

				// Add the plug-ins in the sorted bundle order.
				// There can be multiple extensions registered by each plug-in
				for (Iterator<ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant>> iter = pluginExtensions
						.iterator(); iter.hasNext();) {
					final ExtensionServiceElementDescriptor<IProjectAreaOptInParticipant> descriptor = iter
							.next();					

					// Obtain the implementation
					final IProjectAreaOptInParticipant participant = (IProjectAreaOptInParticipant) descriptor.getImplementation();
					participants.add(participant);
					
				}
				
			}
            // Convert the participants to an array
			return participants.toArray(new IProjectAreaOptInParticipant[participants.size()]);
		}
	}
}
