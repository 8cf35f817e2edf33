/*
 * Reads validator contributions from the extension registry and indexes them by the configuration
 * data id each one names, so callers can fetch all validators for one id.
 */
package com.ibm.team.process.internal.service.delta.config.registry;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A {@link ExtensionRegistryReader} to handle the configuration data delta validators registry.
 */
public class ConfigurationDataDeltaValidatorRegistryReader
		extends ExtensionRegistryReader<IConfigurationDataDeltaValidatorDescriptor> {

	/**
	 * Maps a configuration data id to every descriptor registered for it, in the order added; a
	 * second contribution for the same id is appended, not replaced.
	 */
	private HashMap<String, List<IConfigurationDataDeltaValidatorDescriptor>> fIdMap = new HashMap<String, List<IConfigurationDataDeltaValidatorDescriptor>>();

	protected ConfigurationDataDeltaValidatorRegistryReader(String pluginId, String extensionPointId) {
		super(pluginId, extensionPointId);
	}

	@Override
	protected IConfigurationDataDeltaValidatorDescriptor handleExtensionAdded(IConfigurationElement element)
			throws Exception {
		ConfigurationDataDeltaValidatorDescriptor descriptor = new ConfigurationDataDeltaValidatorDescriptor(element);
		String id = descriptor.getSupportedDataId();

		// The descriptor is built outside the lock; only the get, append and put on the shared map
		// are guarded.
		synchronized (this) {
			// add the descriptor where it belongs in the map
			List<IConfigurationDataDeltaValidatorDescriptor> descriptorsMappedToId = fIdMap.get(id);
			if (null == descriptorsMappedToId) {
				descriptorsMappedToId = new ArrayList<IConfigurationDataDeltaValidatorDescriptor>();
			}
			descriptorsMappedToId.add(descriptor);
			fIdMap.put(id, descriptorsMappedToId);
		}
		return descriptor;
	}

	/**
	 * Returns null, not an empty list, when no contribution named this id.
	 */
	public List<IConfigurationDataDeltaValidatorDescriptor> getValidatorsForId(String configurationDataId) {
		return fIdMap.get(configurationDataId);
	}

}
