/*
 * Singleton registry of templatization participants declared on an extension point of the process
 * service plug-in. As extensions are added or removed, it maintains a map from participant id to
 * configuration element. It also starts or stops an optional service descriptor built from each
 * extension's first extensionService child. Lookups call start() before reading the map.
 * createParticipant gets an implementation from the element's descriptor or, lacking one,
 * instantiates the element's class attribute directly. All map access synchronizes on the
 * registry.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.ITemplatizationParticipant;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TemplatizationParticipantRegistry extends
		ExtensionRegistryReader<ExtensionServiceElementDescriptor<ITemplatizationParticipant>>  {
	
	private static final String EXTENSION_POINT_ID = "templatizationParticipants"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.team.process.service"; //$NON-NLS-1$

	public static final String TAG_TEMPLATIZATION_PARTICIPANT = "templatizationParticipant";
	
	public static final String ATTR_ID = "id";
	public static final String ATTR_CLASS = "class";
	
	/**
	 * Maps participant id to its declaring element; only elements with the participant tag and a
	 * non-null id are recorded, and a later element with the same id replaces the earlier one.
	 */
	private Map<String, IConfigurationElement> fTemplatizationParticipantExtensions;
	public static final TemplatizationParticipantRegistry INSTANCE = new TemplatizationParticipantRegistry(PLUGIN_ID, EXTENSION_POINT_ID);

	private TemplatizationParticipantRegistry(String pluginID,
			String extensionPoint) {
		super(pluginID, extensionPoint);
	}

	@Override
	protected void initialize() {
		fTemplatizationParticipantExtensions = new HashMap<String, IConfigurationElement>();
		super.initialize();
	}
	
	@Override
	protected ExtensionServiceElementDescriptor<ITemplatizationParticipant> handleExtensionAdded(IConfigurationElement element) {
		synchronized (this) {
			ExtensionServiceElementDescriptor<ITemplatizationParticipant> descriptor = null;
			// Only the first extensionService child is used; without one the returned descriptor
			// is null.
			IConfigurationElement[] extensionServiceElements = element.getChildren("extensionService");
			if (extensionServiceElements.length > 0) {
				
				descriptor = new ExtensionServiceElementDescriptor<ITemplatizationParticipant>(extensionServiceElements[0], ITemplatizationParticipant.class);
				try {
					descriptor.start();
				} catch (Exception e) {
					logError(Messages.getServerString("TemplatizationParticipantRegistry.1"), e); //$NON-NLS-1$
					return null;
				} 
			}
			String name = element.getName();
			if (name.equals(TAG_TEMPLATIZATION_PARTICIPANT)) {
				String id = element.getAttribute(ATTR_ID);
				if (id != null) {
					fTemplatizationParticipantExtensions.put(id, element);
				}
			}
			return descriptor;
		}
	}
	
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element,
			ExtensionServiceElementDescriptor<ITemplatizationParticipant> descriptor) throws Exception {
		synchronized (this) {
			String name = element.getName();
			if (name.equals(TAG_TEMPLATIZATION_PARTICIPANT)) {
				String id = element.getAttribute(ATTR_ID);
				if (id != null) {
					fTemplatizationParticipantExtensions.remove(id);
				}
			}
			// Stop failures are logged and not rethrown; the id has already been removed by this
			// point.
			if (descriptor != null) {
				try {
					descriptor.stop();
				} catch (Exception e) {
					logError(Messages.getServerString("TemplatizationParticipantRegistry.2"), e); //$NON-NLS-1$
				}
			}
		}
	}

	public IConfigurationElement getParticipantExtension(String id) {
		// start() runs before the lookup so the registry is active; an unknown id returns null.
		start();
		synchronized (this) {
			IConfigurationElement extension = fTemplatizationParticipantExtensions.get(id);
			return extension;
		}
	}
	
	public IConfigurationElement[] getAllParticipantExtensions() {
		start();
		synchronized (this) {
			IConfigurationElement[] allExtensions = fTemplatizationParticipantExtensions.values().toArray(new IConfigurationElement[0]);
			return allExtensions;
		}
	}

	public ITemplatizationParticipant createParticipant(IConfigurationElement configuration) throws CoreException {
		synchronized (this) {
			// When a descriptor exists for the element, the implementation comes from it, and a
			// registry failure is rethrown as a CoreException with this plug-in's id.
			ExtensionServiceElementDescriptor<ITemplatizationParticipant> services = getDescriptor(configuration);
			if (services != null) {
				try {
					return services.getImplementation();
				} catch (TeamServiceRegistryException e) {
					throw new CoreException(new Status(
							IStatus.ERROR,
							PLUGIN_ID,
							Messages.getServerString("TemplatizationParticipantRegistry.0"), e)); //$NON-NLS-1$
				}
			} else {
				// create the object eagerly
				return (ITemplatizationParticipant) configuration.createExecutableExtension(ATTR_CLASS);
			}
		}
	}
}
