/*
 * Holds the one shared reader for the processHistoryProviders extension point of the process
 * service plug-in; start and stop simply forward to that reader.
 */
package com.ibm.team.process.internal.service.history;

@SuppressWarnings("nls")
public class ProcessHistoryProviderRegistry {

	private static final String EXTENSION_POINT_ID = "processHistoryProviders";
	private static final String PLUGIN_ID = "com.ibm.team.process.service";

	public static final ProcessHistoryProviderRegistryReader INSTANCE = new ProcessHistoryProviderRegistryReader(
			PLUGIN_ID,
			EXTENSION_POINT_ID);

	public static void start() {
		INSTANCE.start();
	}

	public static void stop() {
		INSTANCE.stop();
	}
}
