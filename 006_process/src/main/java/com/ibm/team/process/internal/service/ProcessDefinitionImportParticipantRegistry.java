/*
 * Collects the services contributed to the com.ibm.team.process.service
 * processDefinitionImportParticipants extension point and groups their descriptors by the
 * contributing namespace. Handlers for added and removed extensions keep the per-namespace sets
 * current and start or stop each descriptor. getImportParticipants starts the reader, then returns
 * the implementations of every namespace that has a bundle in the platform state. Access to the
 * map is synchronized on the registry.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IProcessDefinitionImportParticipantService;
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
 * Extension registry reader to get the downstream process definition import participants.
 */
public class ProcessDefinitionImportParticipantRegistry 
	extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>>
{
	public ProcessDefinitionImportParticipantRegistry() 
	{
		super("com.ibm.team.process.service", "processDefinitionImportParticipants"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Maps a namespace to its descriptor set; it is created before super.initialize() runs, so it
	 * exists for any handleExtensionAdded call made from there.
	 */
	private Map<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>>> fElementMap;			
	
	

	@Override
	protected void initialize() {
		fElementMap = new HashMap<String, Set<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>>>();
		
		super.initialize();
	}

	@Override
	protected ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService> handleExtensionAdded(IConfigurationElement element) throws TeamServiceRegistryException {
		synchronized (this) {
			String namespace = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>> elements = fElementMap.get(namespace);
			if (elements == null) {
				elements = new HashSet<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>>();
				fElementMap.put(namespace, elements);
			}
	
			IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
			if (children.length > 0) {
				ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService> elementDescr = new ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>(
						children[0], IProcessDefinitionImportParticipantService.class) {
					// Equality and hash are delegated to the configuration element, so the same
					// element added twice yields equal descriptors and start() runs only on the
					// first add.
					public boolean equals(Object other) {
						return element.equals(other) || (other != null && other.getClass() == getClass() && other.equals(element));
					}
					public int hashCode() {
						return element.hashCode();
					}				
				};
				if (elements.add(elementDescr)) {
					elementDescr.start();
				}
				return elementDescr;
			}	
		}
		return null;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService> descr) throws Exception {
		synchronized (this) {
			String namespace = element.getNamespaceIdentifier();
			Set<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>> elements = fElementMap.get(namespace);
			if (elements != null) {
				if (elements.remove(descr)) {
					descr.stop();
				}
			}
		}			
	}

	/**
	 * Participants are grouped by namespace in HashMap order, so their order is not tied to
	 * registration order. A namespace with no bundle description in the platform state contributes
	 * nothing, and only the first description for a namespace is used.
	 */
	public IProcessDefinitionImportParticipantService[] getImportParticipants() throws CoreException, TeamServiceRegistryException {
		start();
		
		synchronized (this) {
			
			State state = Platform.getPlatformAdmin().getState(false);
			
			Set<String> namespaces = fElementMap.keySet();
			
			List bundlesList = new ArrayList();
			Iterator iter = namespaces.iterator();
			while (iter.hasNext()) {
				String namespace = (String) iter.next();
				// only the first bundle description found for the namespace is used
				BundleDescription[] bds = state.getBundles(namespace);
				if (bds.length > 0) {
					bundlesList.add(bds[0]);
				}
			}
			
			BundleDescription[] bundlesArray = (BundleDescription[]) bundlesList.toArray(new BundleDescription[bundlesList.size()]);
			List<IProcessDefinitionImportParticipantService> participantsList = new ArrayList<IProcessDefinitionImportParticipantService>();
			for (int i = 0; i < bundlesArray.length; i++)
			{
				String namespace = bundlesArray[i].getSymbolicName();
				Set<ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>> elements = fElementMap.get(namespace);
			    iter = elements.iterator();
				while (iter.hasNext()) {
					ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService> elemDescr = (ExtensionServiceElementDescriptor<IProcessDefinitionImportParticipantService>) iter.next();
					// getImplementation is called for every descriptor in the namespace's set, and
					// each result is added to the returned array.
					IProcessDefinitionImportParticipantService impl =  elemDescr.getImplementation();
					participantsList.add(impl);
				}			
			}

			return participantsList.toArray(new IProcessDefinitionImportParticipantService[participantsList.size()]);
		}
	}

	
}
