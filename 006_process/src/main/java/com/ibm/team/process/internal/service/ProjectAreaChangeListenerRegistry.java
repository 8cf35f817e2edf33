package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Keeps one descriptor per contributed extension, grouped by contributing plug-in id, and splits
 * listeners into those run once on one node and those run on every node.
 */
public class ProjectAreaChangeListenerRegistry extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProjectAreaChangeListener>> {
	
	private static final String EXT_POINT_ID_PROJECT_AREA_CHANGE_LISTENER = "projectAreaChangeListener"; //$NON-NLS-1$
	private static final String EXT_POINT_ATTRIBUTE_IS_CALLED_ON_ALL_NODES = "isCalledOnAllNodes"; //$NON-NLS-1$

	/**
	 * Project Area Change Listener ExtensionServiceElementDescriptor class.
	 * Includes the added usage of the ExtensionPoint attribute isCalledOnAllNodes
	 */
	class ProjectAreaChangeListenerExtensionServiceElementDescriptor extends
			ExtensionServiceElementDescriptor {
		
		/**
		 * Fixed when the descriptor is built from the extension element's isCalledOnAllNodes
		 * attribute; false unless that attribute parses as true.
		 */
		private boolean fIsCalledOnAllNodes = false;

		/**
		 * @param configurationElement
		 * @param isCalledOnAllNodes
		 */
		public ProjectAreaChangeListenerExtensionServiceElementDescriptor(
				IConfigurationElement configurationElement,
				boolean isCalledOnAllNodes) {
			
			super(configurationElement, IProjectAreaChangeListener.class);

			fIsCalledOnAllNodes = isCalledOnAllNodes;
		}

		
		/**
		 * retrieves the isCalledOnAllNodes attribute value
		 * 
		 * @return boolean Returns true if attribute set to true.
		 */
		public boolean isCalledOnAllNodes() {
			return fIsCalledOnAllNodes;
		}
		
		
		/**
		 * Returns the implementation class for this element.
		 * The providing bundle is never activated; the parameter is ignored.
		 * 
		 * @param activate
		 *            ignored
		 * @return an instance of the implementation class, or null if no
		 *         implementation is found
		 * @throws TeamServiceRegistryException 
		 */
		@Override
		public IProjectAreaChangeListener getImplementation(boolean activate) throws TeamServiceRegistryException{
			// Always passes false, so asking for activation here never changes behaviour; callers
			// in this class pass false as well.
			return (IProjectAreaChangeListener) super.getImplementation(false);
		}
	}
	

	public static final ProjectAreaChangeListenerRegistry INSTANCE = new ProjectAreaChangeListenerRegistry();
	
	private Map<String, Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor>> fElementMap;
		
	private ProjectAreaChangeListenerRegistry() {
		super("com.ibm.team.process.service", EXT_POINT_ID_PROJECT_AREA_CHANGE_LISTENER); //$NON-NLS-1$
	}
	
	@Override
	protected void initialize() {
		// The map is created here, before super.initialize() reads the registry, because reading
		// the registry calls handleExtensionAdded, which needs the map to exist.
		fElementMap = new HashMap<String, Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor>>();
		super.initialize();
	}
	
	@Override
	protected ExtensionServiceElementDescriptor<IProjectAreaChangeListener> handleExtensionAdded(final IConfigurationElement element) throws TeamServiceRegistryException	{
		synchronized(this){
			final String pluginId = element.getNamespaceIdentifier();
			// A plug-in gets an entry, even an empty one, as soon as any of its extensions is
			// seen, including extensions with no extensionService child.
			Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor> pluginExtensions = fElementMap.get(pluginId);
			if(pluginExtensions == null){
				pluginExtensions = new HashSet<ProjectAreaChangeListenerExtensionServiceElementDescriptor>();
				fElementMap.put(pluginId, pluginExtensions);
			}
			IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
			// Only the first extensionService child is used; an extension without one yields no
			// descriptor and returns null.
			if(children.length > 0){
				
				boolean isRunningOnAllNodes = isDefinedToBeCalledOnAllNodes(element);
			
				// Equality and hash code are delegated to the extension element, so adding the
				// same element twice is a duplicate and the descriptor is started only once.
				// equals compares the element with the object passed, so remove in
				// handleExtensionRemoved only matches when the element's own equals accepts that
				// object.
				ProjectAreaChangeListenerExtensionServiceElementDescriptor descriptor = new ProjectAreaChangeListenerExtensionServiceElementDescriptor(children[0], isRunningOnAllNodes) {
					@Override
					public boolean equals(Object obj) {
						return element.equals(obj) || (obj != null && obj.getClass() == getClass() && obj.equals(element));
					}
					@Override
					public int hashCode() {
						return element.hashCode();
					}
				};
				// start() runs only for a newly added descriptor, paired with stop() on removal.
				if(pluginExtensions.add(descriptor)){
					descriptor.start();
				}
				return descriptor;
			}
			
			return null;
		}
	}
	
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element,	ExtensionServiceElementDescriptor<IProjectAreaChangeListener> descriptor) throws Exception {
		synchronized(this){
			final String pluginId = element.getNamespaceIdentifier();
			Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor> pluginExtensions = fElementMap.get(pluginId);
			if(pluginExtensions != null){
				// stop() runs only if the descriptor was actually in the set, so an unknown or
				// repeated removal does nothing.
				if(pluginExtensions.remove(descriptor)) {
					descriptor.stop();
				}
			}
		}
	}
	
	/**
	 * Find all registered {@link IProjectAreaChangeListener} instances:
	 * first those called on one node, then those called on all nodes.
	 * 
	 * @return an array of extension point instances.
	 * @throws CoreException 
	 * @throws TeamServiceRegistryException 
	 */
	public IProjectAreaChangeListener[] getListeners() throws CoreException, TeamServiceRegistryException{
		List<IProjectAreaChangeListener> listeners = new ArrayList<IProjectAreaChangeListener>();
		// One-node listeners come first, in bundle dependency order, then all-node listeners in no
		// set order.
		listeners.addAll(Arrays.asList(getCalledOnOneNodeListeners()));
		listeners.addAll(Arrays.asList(getCalledOnAllNodesListeners()));
		return listeners.toArray(new IProjectAreaChangeListener[0]);

	}
	
	/**
	 * Find all registered {@link IProjectAreaChangeListener} instances that are
	 * called on one node only.
	 * The order of the array will reflect the dependency order of bundles
	 * containing the extension point implementations. If possible
	 * plug-in ordering will be used to provide a well-defined ordering.
	 * In cases where dependent bundles have no relative ordering (eg. plug-ins
	 * that depend in different sets of common plug-ins) the order is not well-defined.
	 * 
	 * @return an array of extension point instances.
	 * @throws CoreException 
	 * @throws TeamServiceRegistryException 
	 */
	public IProjectAreaChangeListener[] getCalledOnOneNodeListeners() throws CoreException, TeamServiceRegistryException{
		//must go through the registry as it caches the descriptors
		start();
		// Holds the lock while reading the map so extensions added or removed concurrently cannot
		// change it mid-iteration.
		synchronized(this){
			//Use OSGi API to get the correct plugin order
			State state = Platform.getPlatformAdmin().getState(false);
			
			//get all bundles for plugins that defined extension points
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions = new ArrayList();
			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				BundleDescription[] descriptions = state.getBundles(pluginId);
				// Only the first bundle returned for a symbolic name is used; plug-ins with no
				// bundle in the state are left out entirely.
				if(descriptions.length > 0){
					bundleDescriptions.add(descriptions[0]);
				}

			}
			//sort them by dependency order
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions.toArray(new BundleDescription[bundleDescriptions.size()]);
			try{
				// If sorting throws a NullPointerException the unsorted order from the map's key
				// set is used.
				state.getStateHelper().sortBundles(bundles);
			}
			catch(NullPointerException e){
				//continue without the sort.
			}
			
			//for each bundle, add its change listeners to the return array
			List<IProjectAreaChangeListener> listeners = new ArrayList<IProjectAreaChangeListener>();
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();
				Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor> pluginExtensions = fElementMap.get(pluginId);
				// Every bundle here came from a map key, so the set is present, though it may be
				// empty.
				Iterator<ProjectAreaChangeListenerExtensionServiceElementDescriptor> iter = pluginExtensions.iterator();
				while (iter.hasNext()) {
					ProjectAreaChangeListenerExtensionServiceElementDescriptor descriptor = iter.next();
					if (descriptor.isCalledOnAllNodes() == false) {
						IProjectAreaChangeListener listener = descriptor.getImplementation(false);
						// Descriptors whose implementation comes back null are skipped rather than
						// added.
						if(listener != null){
							listeners.add(listener);
						}
					}
				}
			}
			return listeners.toArray(new IProjectAreaChangeListener[listeners.size()]);
		}
	}
		
	/**
	 * Find all registered {@link IProjectAreaChangeListener} instances that run the  project area changed
	 * on all nodes.
	 * The bundles are not sorted, so the order of the array is not well-defined.
	 * 
	 * @return an array of extension point instances.
	 * @throws CoreException 
	 * @throws TeamServiceRegistryException 
	 */
	public IProjectAreaChangeListener[] getCalledOnAllNodesListeners() throws CoreException, TeamServiceRegistryException{
		//must go through the registry as it caches the descriptors
		start();
		synchronized(this){
			State state = Platform.getPlatformAdmin().getState(false);
			
			//get all bundles for plugins that defined extension points
			Set<String> pluginIds = fElementMap.keySet();
			List bundleDescriptions = new ArrayList();
			for (Iterator iterator = pluginIds.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				BundleDescription[] descriptions = state.getBundles(pluginId);
				if(descriptions.length > 0){
					bundleDescriptions.add(descriptions[0]);
				}

			}
			// No sort here, so order follows the HashMap key iteration.
			BundleDescription[] bundles = (BundleDescription[]) bundleDescriptions.toArray(new BundleDescription[bundleDescriptions.size()]);
			
			//for each bundle, add its change listeners to the return array
			List<IProjectAreaChangeListener> listeners = new ArrayList<IProjectAreaChangeListener>();
			for (int i = 0; i < bundles.length; i++) {
				String pluginId = bundles[i].getSymbolicName();
				Set<ProjectAreaChangeListenerExtensionServiceElementDescriptor> pluginExtensions = fElementMap.get(pluginId);
				Iterator<ProjectAreaChangeListenerExtensionServiceElementDescriptor> iter = pluginExtensions.iterator();
				while (iter.hasNext()) {
					ProjectAreaChangeListenerExtensionServiceElementDescriptor descriptor = iter.next();
					if (descriptor.isCalledOnAllNodes() == true) {
						IProjectAreaChangeListener listener = descriptor.getImplementation(false);
						if(listener != null){
							listeners.add(listener);
						}
					}
				}
			}
			return listeners.toArray(new IProjectAreaChangeListener[listeners.size()]);
		}
	}
	
	
	/**
	 * Reads the isCalledOnAllNodes attribute of the extension element.
	 * 
	 * @param element
	 * @return true if the attribute is set to true
	 */
	private boolean isDefinedToBeCalledOnAllNodes(IConfigurationElement element) {
		
		boolean rtnValue = false;
		String value = element.getAttribute(EXT_POINT_ATTRIBUTE_IS_CALLED_ON_ALL_NODES);
		// Missing attribute and any value other than a case-insensitive "true" both mean false.
		if (value != null && Boolean.parseBoolean(value)) { 
			rtnValue = true; 
		}
		return rtnValue;			
	}
}
