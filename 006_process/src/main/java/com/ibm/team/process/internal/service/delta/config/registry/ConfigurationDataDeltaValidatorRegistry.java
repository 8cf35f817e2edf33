/*
 * Holds the single shared reader for the validator extension point of the process service plug-in,
 * built from that plug-in id and extension point id; start and stop only delegate to it.
 */
package com.ibm.team.process.internal.service.delta.config.registry;

public class ConfigurationDataDeltaValidatorRegistry {
	private static final String EXTENSION_POINT_ID = "configurationDataDeltaValidators"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.team.process.service"; //$NON-NLS-1$
	public static final ConfigurationDataDeltaValidatorRegistryReader INSTANCE = new ConfigurationDataDeltaValidatorRegistryReader(
			PLUGIN_ID, EXTENSION_POINT_ID);

	public static void start() {
		INSTANCE.start();
	}

	public static void stop() {
		INSTANCE.stop();
	}
}
