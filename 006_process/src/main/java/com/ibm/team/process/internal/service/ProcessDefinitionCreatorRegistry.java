/*
 * Reads process definition creator extensions and records each creator element by its process-id.
 * The add handler builds and starts a descriptor from the element's first extensionService child,
 * and the remove handler drops the id and stops that descriptor. createAllCreators instantiates
 * one creator per recorded element, and createDefinitionCreator instantiates one, from its
 * descriptor if the reader holds one and otherwise from the class attribute, then stamps it with
 * the element's process-id.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

public class ProcessDefinitionCreatorRegistry extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<IProcessDefinitionCreator>> {

	private static final String ATTR_PROCESS_ID = "process-id"; //$NON-NLS-1$

	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$

	private static final String TAG_CREATOR = "creator"; //$NON-NLS-1$

	// maps process-ids to IConfigurationElements
	private Map<String, IConfigurationElement> fDefinitionCreatorExtensions;

	/**
	 * The plugin and extension point ids come from the caller, so the extension point read depends
	 * on the subclass or creator.
	 */
	protected ProcessDefinitionCreatorRegistry(String pluginId, String extensionPointId) {
		super(pluginId, extensionPointId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#initialize()
	 */
	@Override
	protected void initialize() {
		fDefinitionCreatorExtensions = new HashMap<String, IConfigurationElement>();
		super.initialize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected synchronized ExtensionServiceElementDescriptor<IProcessDefinitionCreator> handleExtensionAdded(
			IConfigurationElement element) {

		ExtensionServiceElementDescriptor<IProcessDefinitionCreator> extension;

		// Only the first extensionService child becomes a descriptor; if starting it throws, the
		// error is logged and null is returned before the process id is recorded.
		IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
		if (children.length > 0) {
			extension = new ExtensionServiceElementDescriptor<IProcessDefinitionCreator>(children[0],
					IProcessDefinitionCreator.class);
			try {
				extension.start();
			} catch (Exception e) {
				logError("An error occurred attempting to load process definition creator", e); //$NON-NLS-1$
				return null;
			}
		} else {
			extension = null;
		}

		// Creator elements are recorded even when no descriptor was built, so a creator can still
		// be made later from the class attribute.
		String name = element.getName();
		if (name.equals(TAG_CREATOR)) {
			String id = element.getAttribute(ATTR_PROCESS_ID);
			if (id != null) {
				// A later creator with the same process-id replaces the earlier element.
				fDefinitionCreatorExtensions.put(id, element);
			}
		}
		return extension;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#handleExtensionRemoved(org.eclipse.core.runtime.IConfigurationElement,
	 *      java.lang.Object)
	 */
	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<IProcessDefinitionCreator> descriptor) throws Exception {
		String name = element.getName();
		if (name.equals(TAG_CREATOR)) {
			String id = element.getAttribute(ATTR_PROCESS_ID);
			if (id != null) {
				fDefinitionCreatorExtensions.remove(id);
			}

		}
		// A null descriptor is skipped, and errors from stop() are logged rather than thrown, so
		// removal always finishes.
		if (descriptor != null) {
			try {
				descriptor.stop();
			} catch (Exception e) {
				logError("An error occurred attemping to unload process definition creator", e); //$NON-NLS-1$
			}
		}
	}

	public IConfigurationElement getCreatorExtension(String processId) {
		// start() runs before taking the lock; an unknown process id yields null.
		start();
		synchronized (this) {
			return fDefinitionCreatorExtensions.get(processId);
		}
	}

	/**
	 * Each creator is built inside SafeRunner, so a failure is logged and that creator is left out
	 * while the rest are still created. Example: three recorded elements where one class cannot be
	 * instantiated give a list of two.
	 */
	public synchronized List<IProcessDefinitionCreator> createAllCreators() {
		start();
		final List<IProcessDefinitionCreator> allCreators = new ArrayList<IProcessDefinitionCreator>();
		Collection<IConfigurationElement> configElements = fDefinitionCreatorExtensions.values();
		for (final IConfigurationElement configurationElement : configElements) {
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					IProcessDefinitionCreator creator = createDefinitionCreator(configurationElement);
					allCreators.add(creator);
				}

				public void handleException(Throwable exception) {
					IStatus status = null;
					// A CoreException keeps its own status; any other throwable is wrapped in an
					// error status for the process service plugin.
					if (exception instanceof CoreException) {
						status = ((CoreException) exception).getStatus();
					} else {
						status = new Status(
							IStatus.ERROR,
							"com.ibm.team.process.service", //$NON-NLS-1$
							"An exception occurred attempting to instantiate a registered process template creator.", exception); //$NON-NLS-1$
					}
					ProcessServicePlugin.getDefault().getLog().log(status);
				}
			});
		}
		return allCreators;
	}

	public synchronized IProcessDefinitionCreator createDefinitionCreator(IConfigurationElement element)
			throws CoreException {
		IProcessDefinitionCreator creator = null;
		ExtensionServiceElementDescriptor<IProcessDefinitionCreator> descriptor = getDescriptor(element);
		// When the reader holds a descriptor for the element, the implementation comes from it,
		// and a registry failure is rethrown as a CoreException.
		if (descriptor != null) {
			try {
				creator = descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				throw new CoreException(
					new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
						"An exception occurred attempting to instantiate a registered process template creator.", e)); //$NON-NLS-1$
			}
		} else
			// no extension service element: instantiate the class attribute of the extension
			creator = (IProcessDefinitionCreator) element.createExecutableExtension(ATTR_CLASS);

		// set process id
		creator.setProcessId(element.getAttribute(ATTR_PROCESS_ID));
		// The process id is read from the element passed in, so an element without the process-id
		// attribute sets it to null.
		return creator;
	}
}
