/*
 * Tracks the versions of process data providers declared on an extension point, keeping a map from
 * provider id to version string. The map is filled and trimmed by the add and remove handlers as
 * provider elements come and go, and lookups read that same map.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class ProcessDataProvidersRegistryReader extends ExtensionRegistryReader<Object> {
	private static String PLUGIN_ID = "com.ibm.team.process.common"; //$NON-NLS-1$

	private static String EXTENSION_POINT = "processDataProviders"; //$NON-NLS-1$
	private static String ELEMENT_NAME_PROVIDER = "provider"; //$NON-NLS-1$
	private static String ELEMENT_ATTRIBUTE_PROVIDER_ID = "providerId"; //$NON-NLS-1$
	private static String ELEMENT_ATTRIBUTE_PROVIDER_VERSION = "version"; //$NON-NLS-1$

	/**
	 * Keyed by providerId; a second provider with the same id overwrites the earlier version.
	 */
	private Map<String, String> fProcessDataProviderVersions;

	ProcessDataProvidersRegistryReader() {
		super(PLUGIN_ID, EXTENSION_POINT);

		// The map is created before start() so that it exists when the handlers run.
		fProcessDataProviderVersions = new HashMap<String, String>();

		start();
	}

	@Override
	protected synchronized Object handleExtensionAdded(IConfigurationElement element) {
		String name = element.getName();
		if (name.equals(ELEMENT_NAME_PROVIDER)) {
			String id = element.getAttribute(ELEMENT_ATTRIBUTE_PROVIDER_ID);
			String version = element.getAttribute(ELEMENT_ATTRIBUTE_PROVIDER_VERSION);
			// Provider elements missing either the id or the version are ignored.
			if (id != null && version != null)
				fProcessDataProviderVersions.put(id, version);
		}
		return null;
	}

	@Override
	protected synchronized void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
		String name = element.getName();
		if (name.equals(ELEMENT_NAME_PROVIDER)) {
			String id = element.getAttribute(ELEMENT_ATTRIBUTE_PROVIDER_ID);
			if (id != null)
				fProcessDataProviderVersions.remove(id);
		}
	}

	public Map<String, String> getAllProcessDataProvidersVersions() {
		// Returns a read-only view of the live map, so later additions and removals show through
		// to the caller.
		return Collections.unmodifiableMap(fProcessDataProviderVersions);
	}

	public String getProcessDataProviderVersion(String providerId) {
		// Returns null for an id that is not registered.
		return fProcessDataProviderVersions.get(providerId);
	}

}
